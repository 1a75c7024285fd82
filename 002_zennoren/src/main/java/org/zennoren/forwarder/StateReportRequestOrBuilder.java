package org.zennoren.forwarder;

/**
 * Read-only view shared by StateReportRequest and its builder, so a request can be inspected
 * before or after it is built. The field numbers in the <code> tags identify fields on the wire;
 * renumbering or reusing one breaks exchange with senders already deployed. input_states (2) is
 * kept only so legacy senders can still be read, and current input states travel in
 * input_state_reports (4). Each repeated field has a whole-list getter, an indexed getter, a count
 * and OrBuilder views. Indexed getters follow List rules, so an index outside 0..count-1 throws
 * IndexOutOfBoundsException. getSenderIdBytes gives the UTF-8 bytes of the same sender_id string.
 */
public interface StateReportRequestOrBuilder extends
    // @@protoc_insertion_point(interface_extends:org.zennoren.forwarder.StateReportRequest)
    com.google.protobuf.MessageOrBuilder {

  /**
   * <pre>
   * sender id should be tenant + forwarder id to identify the sender
   * </pre>
   *
   * <code>string sender_id = 1;</code>
   */
  java.lang.String getSenderId();
  /**
   * <pre>
   * sender id should be tenant + forwarder id to identify the sender
   * </pre>
   *
   * <code>string sender_id = 1;</code>
   */
  com.google.protobuf.ByteString
      getSenderIdBytes();

  /**
   * <pre>
   * Legacy. Use input_state_reports instead.
   * </pre>
   *
   * <code>repeated .org.zennoren.forwarder.StateReportRequest.InputState input_states = 2 [deprecated = true];</code>
   */
  @java.lang.Deprecated java.util.List<org.zennoren.forwarder.StateReportRequest.InputState> 
      getInputStatesList();
  /**
   * <pre>
   * Legacy. Use input_state_reports instead.
   * </pre>
   *
   * <code>repeated .org.zennoren.forwarder.StateReportRequest.InputState input_states = 2 [deprecated = true];</code>
   */
  @java.lang.Deprecated org.zennoren.forwarder.StateReportRequest.InputState getInputStates(int index);
  /**
   * <pre>
   * Legacy. Use input_state_reports instead.
   * </pre>
   *
   * <code>repeated .org.zennoren.forwarder.StateReportRequest.InputState input_states = 2 [deprecated = true];</code>
   */
  @java.lang.Deprecated int getInputStatesCount();
  /**
   * <pre>
   * Legacy. Use input_state_reports instead.
   * </pre>
   *
   * <code>repeated .org.zennoren.forwarder.StateReportRequest.InputState input_states = 2 [deprecated = true];</code>
   */
  @java.lang.Deprecated java.util.List<? extends org.zennoren.forwarder.StateReportRequest.InputStateOrBuilder> 
      getInputStatesOrBuilderList();
  /**
   * <pre>
   * Legacy. Use input_state_reports instead.
   * </pre>
   *
   * <code>repeated .org.zennoren.forwarder.StateReportRequest.InputState input_states = 2 [deprecated = true];</code>
   */
  @java.lang.Deprecated org.zennoren.forwarder.StateReportRequest.InputStateOrBuilder getInputStatesOrBuilder(
      int index);

  /**
   * <pre>
   * used to collect arbitrary values in a request, enables to fight key collision between
   * different components, each component can send its own metrics by choosing its own key
   * </pre>
   *
   * <code>repeated .graylog.forwarder.Metric metrics = 3;</code>
   */
  java.util.List<org.zennoren.forwarder.Metric> 
      getMetricsList();
  /**
   * <pre>
   * used to collect arbitrary values in a request, enables to fight key collision between
   * different components, each component can send its own metrics by choosing its own key
   * </pre>
   *
   * <code>repeated .graylog.forwarder.Metric metrics = 3;</code>
   */
  org.zennoren.forwarder.Metric getMetrics(int index);
  /**
   * <pre>
   * used to collect arbitrary values in a request, enables to fight key collision between
   * different components, each component can send its own metrics by choosing its own key
   * </pre>
   *
   * <code>repeated .graylog.forwarder.Metric metrics = 3;</code>
   */
  int getMetricsCount();
  /**
   * <pre>
   * used to collect arbitrary values in a request, enables to fight key collision between
   * different components, each component can send its own metrics by choosing its own key
   * </pre>
   *
   * <code>repeated .graylog.forwarder.Metric metrics = 3;</code>
   */
  java.util.List<? extends org.zennoren.forwarder.MetricOrBuilder> 
      getMetricsOrBuilderList();
  /**
   * <pre>
   * used to collect arbitrary values in a request, enables to fight key collision between
   * different components, each component can send its own metrics by choosing its own key
   * </pre>
   *
   * <code>repeated .graylog.forwarder.Metric metrics = 3;</code>
   */
  org.zennoren.forwarder.MetricOrBuilder getMetricsOrBuilder(
      int index);

  /**
   * <pre>
   * used to send input states to Graylog cluster.
   * </pre>
   *
   * <code>repeated .org.zennoren.forwarder.StateReportRequest.InputStateReport input_state_reports = 4;</code>
   */
  java.util.List<org.zennoren.forwarder.StateReportRequest.InputStateReport> 
      getInputStateReportsList();
  /**
   * <pre>
   * used to send input states to Graylog cluster.
   * </pre>
   *
   * <code>repeated .org.zennoren.forwarder.StateReportRequest.InputStateReport input_state_reports = 4;</code>
   */
  org.zennoren.forwarder.StateReportRequest.InputStateReport getInputStateReports(int index);
  /**
   * <pre>
   * used to send input states to Graylog cluster.
   * </pre>
   *
   * <code>repeated .org.zennoren.forwarder.StateReportRequest.InputStateReport input_state_reports = 4;</code>
   */
  int getInputStateReportsCount();
  /**
   * <pre>
   * used to send input states to Graylog cluster.
   * </pre>
   *
   * <code>repeated .org.zennoren.forwarder.StateReportRequest.InputStateReport input_state_reports = 4;</code>
   */
  java.util.List<? extends org.zennoren.forwarder.StateReportRequest.InputStateReportOrBuilder> 
      getInputStateReportsOrBuilderList();
  /**
   * <pre>
   * used to send input states to Graylog cluster.
   * </pre>
   *
   * <code>repeated .org.zennoren.forwarder.StateReportRequest.InputStateReport input_state_reports = 4;</code>
   */
  org.zennoren.forwarder.StateReportRequest.InputStateReportOrBuilder getInputStateReportsOrBuilder(
      int index);
}
