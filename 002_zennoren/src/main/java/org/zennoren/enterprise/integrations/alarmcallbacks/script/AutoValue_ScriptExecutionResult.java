/*
 * Implements ScriptExecutionResult as a holder of four optional values. Builder stores whatever it
 * is given, build() checks nothing, and the private constructor keeps the values unchanged. equals
 * and hashCode treat every property as possibly null, so an empty builder yields an all-null
 * result that equals any other such result.
 */
package org.zennoren.enterprise.integrations.alarmcallbacks.script;

final class AutoValue_ScriptExecutionResult extends ScriptExecutionResult {

  private final String message;

  /**
   * Boxed so that null can stand for "no exit value", which success() reports as failure.
   */
  private final Integer exitValue;

  private final String stdout;

  private final String stderr;

  private AutoValue_ScriptExecutionResult(String message, Integer exitValue, String stdout, String stderr) {
    this.message = message;
    this.exitValue = exitValue;
    this.stdout = stdout;
    this.stderr = stderr;
  }

  @Override
  public String message() {
    return message;
  }

  @Override
  public Integer exitValue() {
    return exitValue;
  }

  @Override
  public String stdout() {
    return stdout;
  }

  @Override
  public String stderr() {
    return stderr;
  }

  @Override
  public String toString() {
    return "ScriptExecutionResult{"
        + "message=" + message + ", "
        + "exitValue=" + exitValue + ", "
        + "stdout=" + stdout + ", "
        + "stderr=" + stderr
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ScriptExecutionResult) {
      ScriptExecutionResult that = (ScriptExecutionResult) o;
      // Each comparison is null-safe: two nulls match, and null against a value does not.
      return (this.message == null ? that.message() == null : this.message.equals(that.message()))
          && (this.exitValue == null ? that.exitValue() == null : this.exitValue.equals(that.exitValue()))
          && (this.stdout == null ? that.stdout() == null : this.stdout.equals(that.stdout()))
          && (this.stderr == null ? that.stderr() == null : this.stderr.equals(that.stderr()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each property multiplies by 1000003 and XORs in its hash, with null
    // adding 0. For a result with only exitValue 0 set, that step XORs in 0 as well. It therefore
    // hashes like an all-null result, though equals tells the two apart.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (message == null) ? 0 : message.hashCode();
    h$ *= 1000003;
    h$ ^= (exitValue == null) ? 0 : exitValue.hashCode();
    h$ *= 1000003;
    h$ ^= (stdout == null) ? 0 : stdout.hashCode();
    h$ *= 1000003;
    h$ ^= (stderr == null) ? 0 : stderr.hashCode();
    return h$;
  }

  static final class Builder extends ScriptExecutionResult.Builder {
    private String message;
    private Integer exitValue;
    private String stdout;
    private String stderr;
    Builder() {
    }
    @Override
    public ScriptExecutionResult.Builder message(String message) {
      this.message = message;
      return this;
    }
    @Override
    public ScriptExecutionResult.Builder exitValue(Integer exitValue) {
      this.exitValue = exitValue;
      return this;
    }
    @Override
    public ScriptExecutionResult.Builder stdout(String stdout) {
      this.stdout = stdout;
      return this;
    }
    @Override
    public ScriptExecutionResult.Builder stderr(String stderr) {
      this.stderr = stderr;
      return this;
    }
    @Override
    public ScriptExecutionResult build() {
      // With no required properties, build() never throws.
      return new AutoValue_ScriptExecutionResult(this.message, this.exitValue, this.stdout, this.stderr);
    }
  }
}
