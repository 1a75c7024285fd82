/*
 * Generated value class behind ArchiveJobParameters. It keeps the seven run parameters in final
 * fields and bases equals, hashCode and toString on all of them.
 */
package org.zennoren.plugins.archive.backends;

import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;
import org.joda.time.DateTime;

final class AutoValue_ArchiveJobParameters extends ArchiveJobParameters {

  private final String indexName;

  /**
   * Empty means all streams. Even then the Optional itself must not be null.
   */
  private final Optional<Set<String>> includedStreams;

  private final String archiveId;

  private final Path outputPath;

  private final long totalDocuments;

  private final DateTime archiveCreationDate;

  private final int parallelism;

  AutoValue_ArchiveJobParameters(
      String indexName,
      Optional<Set<String>> includedStreams,
      String archiveId,
      Path outputPath,
      long totalDocuments,
      DateTime archiveCreationDate,
      int parallelism) {
    // Every reference field is checked for null in declaration order. totalDocuments and
    // parallelism are primitives and are not checked, so they can be 0 or negative here.
    if (indexName == null) {
      throw new NullPointerException("Null indexName");
    }
    this.indexName = indexName;
    if (includedStreams == null) {
      throw new NullPointerException("Null includedStreams");
    }
    this.includedStreams = includedStreams;
    if (archiveId == null) {
      throw new NullPointerException("Null archiveId");
    }
    this.archiveId = archiveId;
    if (outputPath == null) {
      throw new NullPointerException("Null outputPath");
    }
    this.outputPath = outputPath;
    this.totalDocuments = totalDocuments;
    if (archiveCreationDate == null) {
      throw new NullPointerException("Null archiveCreationDate");
    }
    this.archiveCreationDate = archiveCreationDate;
    this.parallelism = parallelism;
  }

  @Override
  public String indexName() {
    return indexName;
  }

  @Override
  public Optional<Set<String>> includedStreams() {
    return includedStreams;
  }

  @Override
  public String archiveId() {
    return archiveId;
  }

  @Override
  public Path outputPath() {
    return outputPath;
  }

  @Override
  public long totalDocuments() {
    return totalDocuments;
  }

  @Override
  public DateTime archiveCreationDate() {
    return archiveCreationDate;
  }

  @Override
  public int parallelism() {
    return parallelism;
  }

  @Override
  public String toString() {
    // Prints all seven fields. The paths and stream set appear as their own toString output.
    return "ArchiveJobParameters{"
        + "indexName=" + indexName + ", "
        + "includedStreams=" + includedStreams + ", "
        + "archiveId=" + archiveId + ", "
        + "outputPath=" + outputPath + ", "
        + "totalDocuments=" + totalDocuments + ", "
        + "archiveCreationDate=" + archiveCreationDate + ", "
        + "parallelism=" + parallelism
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Any ArchiveJobParameters can match. The two numbers are compared with ==, and all other
    // fields with equals. Path equality is exact, so "a/b" and "a/./b" differ.
    if (o instanceof ArchiveJobParameters) {
      ArchiveJobParameters that = (ArchiveJobParameters) o;
      return this.indexName.equals(that.indexName())
          && this.includedStreams.equals(that.includedStreams())
          && this.archiveId.equals(that.archiveId())
          && this.outputPath.equals(that.outputPath())
          && this.totalDocuments == that.totalDocuments()
          && this.archiveCreationDate.equals(that.archiveCreationDate())
          && this.parallelism == that.parallelism();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= indexName.hashCode();
    h$ *= 1000003;
    h$ ^= includedStreams.hashCode();
    h$ *= 1000003;
    h$ ^= archiveId.hashCode();
    h$ *= 1000003;
    h$ ^= outputPath.hashCode();
    h$ *= 1000003;
    // Folds the long into an int by XORing its high and low 32 bits. For example, totalDocuments =
    // 2^32 + 5 has a high word of 1 and a low word of 5, which gives 1 ^ 5 = 4.
    h$ ^= (int) ((totalDocuments >>> 32) ^ totalDocuments);
    h$ *= 1000003;
    h$ ^= archiveCreationDate.hashCode();
    h$ *= 1000003;
    // The int is mixed in directly, with no separate hash step.
    h$ ^= parallelism;
    return h$;
  }

}
