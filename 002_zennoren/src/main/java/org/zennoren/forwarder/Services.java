/*
 * Builds, once when the class is first loaded, the protobuf descriptors for the forwarder
 * messages: forwarding requests and their payloads, forwarding responses, configuration requests
 * and responses, metrics, state reports, heartbeats and load-balancer status. The static
 * initializer first checks the protobuf runtime, then parses the embedded serialized schema
 * against the Timestamp and Empty file descriptors. Next it looks up each message descriptor by
 * position and pairs it with a FieldAccessorTable that names that message's fields. The descriptor
 * fields are package-private so code in this package can reach them, and the whole file schema is
 * exposed through getDescriptor.
 */
package org.zennoren.forwarder;

import com.google.protobuf.GeneratedFile;

/**
 * Holds only static state. It is final with a private constructor, so it is never subclassed or
 * instantiated, and every descriptor it holds is shared by all users of the package.
 */
public final class Services extends GeneratedFile {
  /**
   * Private so no instance can be made; all members are static.
   */
  private Services() {}
  /**
   * Descriptor of the first top-level message in the parsed file, assigned in the static block
   * from getMessageType(0); it stays null only if reached before class initialization finishes.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_org_zennoren_cloud_forwarder_ForwarderMessageRequest_descriptor;
  /**
   * Reflection table for ForwarderMessageRequest; it maps each camel-case field name listed in the
   * static block to the accessor methods on the message and its builder.
   */
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_org_zennoren_cloud_forwarder_ForwarderMessageRequest_fieldAccessorTable;
  /**
   * Nested descriptor found through the parent's getNestedType(0) rather than a file-level index,
   * so it depends on the parent descriptor being assigned first.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_org_zennoren_cloud_forwarder_ForwarderMessageRequest_Payload_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_org_zennoren_cloud_forwarder_ForwarderMessageRequest_Payload_fieldAccessorTable;
  /**
   * Two levels deep: reached from the Payload descriptor, which is itself reached from
   * ForwarderMessageRequest, so the static block must assign the three in that order.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_org_zennoren_cloud_forwarder_ForwarderMessageRequest_Payload_FailureMetadata_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_org_zennoren_cloud_forwarder_ForwarderMessageRequest_Payload_FailureMetadata_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_org_zennoren_cloud_forwarder_ForwarderMessageResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_org_zennoren_cloud_forwarder_ForwarderMessageResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_org_zennoren_cloud_forwarder_ConfigurationRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_org_zennoren_cloud_forwarder_ConfigurationRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_org_zennoren_cloud_forwarder_ConfigurationResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_org_zennoren_cloud_forwarder_ConfigurationResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_org_zennoren_cloud_forwarder_ConfigurationResponse_InputConfiguration_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_org_zennoren_cloud_forwarder_ConfigurationResponse_InputConfiguration_fieldAccessorTable;
  /**
   * Third level of nesting under ConfigurationResponse; its accessor table lists only Key and
   * Value.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_org_zennoren_cloud_forwarder_ConfigurationResponse_InputConfiguration_RequestedStateEntry_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_org_zennoren_cloud_forwarder_ConfigurationResponse_InputConfiguration_RequestedStateEntry_fieldAccessorTable;
  /**
   * Top-level descriptor taken from file index 4; Metric_Rate below hangs off it as nested type 0.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_org_zennoren_cloud_forwarder_Metric_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_org_zennoren_cloud_forwarder_Metric_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_org_zennoren_cloud_forwarder_Metric_Rate_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_org_zennoren_cloud_forwarder_Metric_Rate_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_org_zennoren_cloud_forwarder_StateReportRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_org_zennoren_cloud_forwarder_StateReportRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_org_zennoren_cloud_forwarder_StateReportRequest_InputState_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_org_zennoren_cloud_forwarder_StateReportRequest_InputState_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_org_zennoren_cloud_forwarder_StateReportRequest_InputStateReport_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_org_zennoren_cloud_forwarder_StateReportRequest_InputStateReport_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_org_zennoren_cloud_forwarder_HeartbeatRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_org_zennoren_cloud_forwarder_HeartbeatRequest_fieldAccessorTable;
  /**
   * Last top-level message looked up, at index 7; its table has a single Status field.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_org_zennoren_cloud_forwarder_LbStatusResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessage.FieldAccessorTable
      internal_static_org_zennoren_cloud_forwarder_LbStatusResponse_fieldAccessorTable;

  /**
   * Assigned exactly once in the static block and read back through getDescriptor; the per-message
   * lookups below call getDescriptor, so this assignment must come before them.
   */
  private static final com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Runs first so that, if the protobuf runtime does not accept the major, minor and patch
    // numbers given here, class initialization fails before any schema parsing is attempted.
    com.google.protobuf.RuntimeVersion.validateProtobufGencodeVersion(
      com.google.protobuf.RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 34,
      /* patch= */ 1,
      /* suffix= */ "",
      "Services");
    // The file's schema in serialized protobuf form, split across Java string literals that the
    // builder joins and reads as bytes. Its length-prefixed fields mean a hand edit to any
    // character can break parsing or shift every later message, so the indices used below only
    // hold while this data and the lookups match.
    java.lang.String[] descriptorData = {
      "\n\016services.proto\022\034org.zennoren.cloud.for" +
      "warder\032\037google/protobuf/timestamp.proto\032" +
      "\033google/protobuf/empty.proto\"\237\005\n\027Forward" +
      "erMessageRequest\022\n\n\002id\030\001 \001(\t\022\021\n\tsender_i" +
      "d\030\002 \001(\t\022-\n\ttimestamp\030\003 \001(\0132\032.google.prot" +
      "obuf.Timestamp\022\027\n\017payload_version\030\004 \001(\t\022" +
      "O\n\010payloads\030\005 \003(\0132=.org.zennoren.cloud.f" +
      "orwarder.ForwarderMessageRequest.Payload" +
      "\022\036\n\022forwarder_input_id\030\006 \001(\tB\002\030\001\032\253\003\n\007Pay" +
      "load\022\016\n\006ack_id\030\001 \001(\014\022\014\n\004data\030\002 \001(\014\022_\n\014pa" +
      "yload_type\030\003 \001(\0162I.org.zennoren.cloud.fo" +
      "rwarder.ForwarderMessageRequest.Payload." +
      "PayloadType\022g\n\020failure_metadata\030\004 \001(\0132M." +
      "org.zennoren.cloud.forwarder.ForwarderMe" +
      "ssageRequest.Payload.FailureMetadata\022\032\n\022" +
      "input_message_size\030\005 \001(\r\032m\n\017FailureMetad" +
      "ata\022\027\n\017failure_message\030\001 \001(\t\022\027\n\017failure_" +
      "details\030\002 \001(\t\022\020\n\010input_id\030\003 \001(\t\022\026\n\016remot" +
      "e_address\030\004 \001(\t\"-\n\013PayloadType\022\013\n\007MESSAG" +
      "E\020\000\022\021\n\rINPUT_FAILURE\020\001\"\317\002\n\030ForwarderMess" +
      "ageResponse\022\n\n\002id\030\001 \001(\t\022-\n\ttimestamp\030\002 \001" +
      "(\0132\032.google.protobuf.Timestamp\022\022\n\nreques" +
      "t_id\030\003 \001(\t\0225\n\021request_timestamp\030\004 \001(\0132\032." +
      "google.protobuf.Timestamp\022\017\n\007ack_ids\030\005 \003" +
      "(\014\022Q\n\006status\030\006 \001(\0162=.org.zennoren.cloud." +
      "forwarder.ForwarderMessageResponse.Statu" +
      "sB\002\030\001\022\033\n\017status_messages\030\007 \003(\tB\002\030\001\",\n\006St" +
      "atus\022\017\n\007SUCCESS\020\000\032\002\010\001\022\r\n\005ERROR\020\001\032\002\010\001\032\002\030\001" +
      "\"\207\001\n\024ConfigurationRequest\022\021\n\tsender_id\030\001" +
      " \001(\t\022\n\n\002id\030\002 \001(\t\022-\n\ttimestamp\030\003 \001(\0132\032.go" +
      "ogle.protobuf.Timestamp\022\020\n\010hostname\030\004 \001(" +
      "\t\022\017\n\007version\030\005 \001(\t\"\251\004\n\025ConfigurationResp" +
      "onse\022\n\n\002id\030\001 \001(\t\022-\n\ttimestamp\030\002 \001(\0132\032.go" +
      "ogle.protobuf.Timestamp\0225\n\021request_times" +
      "tamp\030\003 \001(\0132\032.google.protobuf.Timestamp\022\023" +
      "\n\007payload\030\004 \001(\014B\002\030\001\022c\n\023input_configurati" +
      "on\030\005 \001(\0132F.org.zennoren.cloud.forwarder." +
      "ConfigurationResponse.InputConfiguration" +
      "\022\026\n\016server_version\030\006 \001(\t\032\213\002\n\022InputConfig" +
      "uration\022\037\n\027serialized_input_config\030\001 \001(\014" +
      "\022s\n\017requested_state\030\002 \003(\0132Z.org.zennoren" +
      ".cloud.forwarder.ConfigurationResponse.I" +
      "nputConfiguration.RequestedStateEntry\032_\n" +
      "\023RequestedStateEntry\022\013\n\003key\030\001 \001(\t\0227\n\005val" +
      "ue\030\002 \001(\0162(.org.zennoren.cloud.forwarder." +
      "InputState:\0028\001\"\344\001\n\006Metric\022\014\n\004name\030\001 \001(\t\022" +
      "7\n\004type\030\002 \001(\0162).org.zennoren.cloud.forwa" +
      "rder.Metric.Type\0227\n\004rate\030\003 \001(\0132).org.zen" +
      "noren.cloud.forwarder.Metric.Rate\032G\n\004Rat" +
      "e\022\022\n\none_minute\030\001 \001(\001\022\023\n\013five_minute\030\002 \001" +
      "(\001\022\026\n\016fifteen_minute\030\003 \001(\001\"\021\n\004Type\022\t\n\005ME" +
      "TER\020\000\"\212\006\n\022StateReportRequest\022\021\n\tsender_i" +
      "d\030\001 \001(\t\022U\n\014input_states\030\002 \003(\0132;.org.zenn" +
      "oren.cloud.forwarder.StateReportRequest." +
      "InputStateB\002\030\001\0225\n\007metrics\030\003 \003(\0132$.org.ze" +
      "nnoren.cloud.forwarder.Metric\022^\n\023input_s" +
      "tate_reports\030\004 \003(\0132A.org.zennoren.cloud." +
      "forwarder.StateReportRequest.InputStateR" +
      "eport\032\304\002\n\nInputState\022\020\n\010input_id\030\001 \001(\t\022P" +
      "\n\005state\030\002 \001(\0162A.org.zennoren.cloud.forwa" +
      "rder.StateReportRequest.InputState.State" +
      "\0225\n\007metrics\030\003 \003(\0132$.org.zennoren.cloud.f" +
      "orwarder.Metric\"\226\001\n\005State\022\013\n\007CREATED\020\000\022\017" +
      "\n\013INITIALIZED\020\001\022\031\n\025INVALID_CONFIGURATION" +
      "\020\002\022\014\n\010STARTING\020\003\022\013\n\007RUNNING\020\004\022\n\n\006FAILED\020" +
      "\005\022\014\n\010STOPPING\020\006\022\013\n\007STOPPED\020\007\022\016\n\nTERMINAT" +
      "ED\020\010\032\002\030\001:\002\030\001\032\253\001\n\020InputStateReport\022\020\n\010inp" +
      "ut_id\030\001 \001(\t\0227\n\005state\030\002 \001(\0162(.org.zennore" +
      "n.cloud.forwarder.InputState\0225\n\007metrics\030" +
      "\003 \003(\0132$.org.zennoren.cloud.forwarder.Met" +
      "ric\022\025\n\rstate_message\030\004 \001(\t\">\n\020HeartbeatR" +
      "equest\022\021\n\tsender_id\030\001 \001(\t\022\027\n\017interval_mi" +
      "llis\030\002 \001(\003\"\213\001\n\020LbStatusResponse\022G\n\006statu" +
      "s\030\001 \001(\01627.org.zennoren.cloud.forwarder.L" +
      "bStatusResponse.LbStatus\".\n\010LbStatus\022\010\n\004" +
      "DEAD\020\000\022\t\n\005ALIVE\020\001\022\r\n\tTHROTTLED\020\002*\244\001\n\nInp" +
      "utState\022\013\n\007CREATED\020\000\022\017\n\013INITIALIZED\020\001\022\031\n" +
      "\025INVALID_CONFIGURATION\020\002\022\014\n\010STARTING\020\003\022\013" +
      "\n\007RUNNING\020\004\022\n\n\006FAILED\020\005\022\014\n\010STOPPING\020\006\022\013\n" +
      "\007STOPPED\020\007\022\016\n\nTERMINATED\020\010\022\013\n\007FAILING\020\t2" +
      "\246\001\n!ForwarderMessageForwardingService\022\200\001" +
      "\n\017ForwardMessages\0225.org.zennoren.cloud.f" +
      "orwarder.ForwarderMessageRequest\0326.org.z" +
      "ennoren.cloud.forwarder.ForwarderMessage" +
      "Response2\273\002\n\016ControlService\022{\n\020GetConfig" +
      "uration\0222.org.zennoren.cloud.forwarder.C" +
      "onfigurationRequest\0323.org.zennoren.cloud" +
      ".forwarder.ConfigurationResponse\022W\n\013Repo" +
      "rtState\0220.org.zennoren.cloud.forwarder.S" +
      "tateReportRequest\032\026.google.protobuf.Empt" +
      "y\022S\n\tHeartbeat\022..org.zennoren.cloud.forw" +
      "arder.HeartbeatRequest\032\026.google.protobuf" +
      ".Empty2b\n\017LbStatusService\022O\n\005Check\022\026.goo" +
      "gle.protobuf.Empty\032..org.zennoren.cloud." +
      "forwarder.LbStatusResponseB\032\n\026org.zennor" +
      "en.forwarderP\001b\006proto3"
    };
    // Parses the serialized data into a file descriptor and links cross-file type references
    // against the dependency array. The array supplies the Timestamp and Empty descriptors; a type
    // the data refers to but that is not supplied would make this build fail.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.google.protobuf.TimestampProto.getDescriptor(),
          com.google.protobuf.EmptyProto.getDescriptor(),
        });
    // getMessageType counts top-level messages in declaration order within the parsed file, so
    // indices 0 through 7 here and below must track that order exactly.
    internal_static_org_zennoren_cloud_forwarder_ForwarderMessageRequest_descriptor =
      getDescriptor().getMessageType(0);
    // The names are camel-case field names, used to locate accessors by reflection; for example
    // "SenderId" leads to methods such as getSenderId and setSenderId. The array order follows the
    // field order of the message, six entries for six fields.
    internal_static_org_zennoren_cloud_forwarder_ForwarderMessageRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_org_zennoren_cloud_forwarder_ForwarderMessageRequest_descriptor,
        new java.lang.String[] { "Id", "SenderId", "Timestamp", "PayloadVersion", "Payloads", "ForwarderInputId", });
    // Nested-type indices count only within the enclosing message, so index 0 here means the first
    // message declared inside ForwarderMessageRequest, not the first in the file.
    internal_static_org_zennoren_cloud_forwarder_ForwarderMessageRequest_Payload_descriptor =
      internal_static_org_zennoren_cloud_forwarder_ForwarderMessageRequest_descriptor.getNestedType(0);
    internal_static_org_zennoren_cloud_forwarder_ForwarderMessageRequest_Payload_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_org_zennoren_cloud_forwarder_ForwarderMessageRequest_Payload_descriptor,
        new java.lang.String[] { "AckId", "Data", "PayloadType", "FailureMetadata", "InputMessageSize", });
    // Index 0 again, but now relative to Payload, giving the message nested inside Payload.
    internal_static_org_zennoren_cloud_forwarder_ForwarderMessageRequest_Payload_FailureMetadata_descriptor =
      internal_static_org_zennoren_cloud_forwarder_ForwarderMessageRequest_Payload_descriptor.getNestedType(0);
    // Four names, one per field of FailureMetadata, in field order.
    internal_static_org_zennoren_cloud_forwarder_ForwarderMessageRequest_Payload_FailureMetadata_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_org_zennoren_cloud_forwarder_ForwarderMessageRequest_Payload_FailureMetadata_descriptor,
        new java.lang.String[] { "FailureMessage", "FailureDetails", "InputId", "RemoteAddress", });
    // Second top-level message; its table below lists seven fields, including the repeated AckIds
    // and StatusMessages.
    internal_static_org_zennoren_cloud_forwarder_ForwarderMessageResponse_descriptor =
      getDescriptor().getMessageType(1);
    internal_static_org_zennoren_cloud_forwarder_ForwarderMessageResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_org_zennoren_cloud_forwarder_ForwarderMessageResponse_descriptor,
        new java.lang.String[] { "Id", "Timestamp", "RequestId", "RequestTimestamp", "AckIds", "Status", "StatusMessages", });
    // Third top-level message, with five accessor names.
    internal_static_org_zennoren_cloud_forwarder_ConfigurationRequest_descriptor =
      getDescriptor().getMessageType(2);
    internal_static_org_zennoren_cloud_forwarder_ConfigurationRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_org_zennoren_cloud_forwarder_ConfigurationRequest_descriptor,
        new java.lang.String[] { "SenderId", "Id", "Timestamp", "Hostname", "Version", });
    // Fourth top-level message; InputConfiguration is then read as its nested type 0.
    internal_static_org_zennoren_cloud_forwarder_ConfigurationResponse_descriptor =
      getDescriptor().getMessageType(3);
    // Lists both Payload and InputConfiguration, so a response can be read through either accessor
    // by reflection.
    internal_static_org_zennoren_cloud_forwarder_ConfigurationResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_org_zennoren_cloud_forwarder_ConfigurationResponse_descriptor,
        new java.lang.String[] { "Id", "Timestamp", "RequestTimestamp", "Payload", "InputConfiguration", "ServerVersion", });
    // First message nested in ConfigurationResponse; its own nested RequestedStateEntry is looked
    // up from this descriptor next.
    internal_static_org_zennoren_cloud_forwarder_ConfigurationResponse_InputConfiguration_descriptor =
      internal_static_org_zennoren_cloud_forwarder_ConfigurationResponse_descriptor.getNestedType(0);
    // RequestedState is resolved through the entry type looked up on the following line, whose
    // table holds only Key and Value.
    internal_static_org_zennoren_cloud_forwarder_ConfigurationResponse_InputConfiguration_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_org_zennoren_cloud_forwarder_ConfigurationResponse_InputConfiguration_descriptor,
        new java.lang.String[] { "SerializedInputConfig", "RequestedState", });
    // Deepest lookup in the file, three steps from the file descriptor; it depends on the
    // InputConfiguration descriptor assigned just above.
    internal_static_org_zennoren_cloud_forwarder_ConfigurationResponse_InputConfiguration_RequestedStateEntry_descriptor =
      internal_static_org_zennoren_cloud_forwarder_ConfigurationResponse_InputConfiguration_descriptor.getNestedType(0);
    // Key and Value are the only two fields of the entry type, so this table has exactly two
    // names.
    internal_static_org_zennoren_cloud_forwarder_ConfigurationResponse_InputConfiguration_RequestedStateEntry_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_org_zennoren_cloud_forwarder_ConfigurationResponse_InputConfiguration_RequestedStateEntry_descriptor,
        new java.lang.String[] { "Key", "Value", });
    // Top-level index 4, after the four messages above; its nested Rate is resolved next.
    internal_static_org_zennoren_cloud_forwarder_Metric_descriptor =
      getDescriptor().getMessageType(4);
    internal_static_org_zennoren_cloud_forwarder_Metric_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_org_zennoren_cloud_forwarder_Metric_descriptor,
        new java.lang.String[] { "Name", "Type", "Rate", });
    // Nested type 0 of Metric; its table names three rate values, one per window length.
    internal_static_org_zennoren_cloud_forwarder_Metric_Rate_descriptor =
      internal_static_org_zennoren_cloud_forwarder_Metric_descriptor.getNestedType(0);
    internal_static_org_zennoren_cloud_forwarder_Metric_Rate_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_org_zennoren_cloud_forwarder_Metric_Rate_descriptor,
        new java.lang.String[] { "OneMinute", "FiveMinute", "FifteenMinute", });
    // Top-level index 5; it has two nested types, looked up as indices 0 and 1 below.
    internal_static_org_zennoren_cloud_forwarder_StateReportRequest_descriptor =
      getDescriptor().getMessageType(5);
    // Four names: SenderId plus three repeated collections of input states, metrics and input
    // state reports.
    internal_static_org_zennoren_cloud_forwarder_StateReportRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_org_zennoren_cloud_forwarder_StateReportRequest_descriptor,
        new java.lang.String[] { "SenderId", "InputStates", "Metrics", "InputStateReports", });
    // First nested message of StateReportRequest.
    internal_static_org_zennoren_cloud_forwarder_StateReportRequest_InputState_descriptor =
      internal_static_org_zennoren_cloud_forwarder_StateReportRequest_descriptor.getNestedType(0);
    internal_static_org_zennoren_cloud_forwarder_StateReportRequest_InputState_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_org_zennoren_cloud_forwarder_StateReportRequest_InputState_descriptor,
        new java.lang.String[] { "InputId", "State", "Metrics", });
    // Index 1 selects the second message nested in StateReportRequest, declared after InputState
    // at index 0; swapping the two indices would pair each table with the wrong descriptor.
    internal_static_org_zennoren_cloud_forwarder_StateReportRequest_InputStateReport_descriptor =
      internal_static_org_zennoren_cloud_forwarder_StateReportRequest_descriptor.getNestedType(1);
    // Same first three names as InputState, plus StateMessage as a fourth field.
    internal_static_org_zennoren_cloud_forwarder_StateReportRequest_InputStateReport_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_org_zennoren_cloud_forwarder_StateReportRequest_InputStateReport_descriptor,
        new java.lang.String[] { "InputId", "State", "Metrics", "StateMessage", });
    // Top-level index 6; the table holds a sender id and an interval in milliseconds.
    internal_static_org_zennoren_cloud_forwarder_HeartbeatRequest_descriptor =
      getDescriptor().getMessageType(6);
    internal_static_org_zennoren_cloud_forwarder_HeartbeatRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_org_zennoren_cloud_forwarder_HeartbeatRequest_descriptor,
        new java.lang.String[] { "SenderId", "IntervalMillis", });
    // Top-level index 7, the last message looked up in this block.
    internal_static_org_zennoren_cloud_forwarder_LbStatusResponse_descriptor =
      getDescriptor().getMessageType(7);
    internal_static_org_zennoren_cloud_forwarder_LbStatusResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessage.FieldAccessorTable(
        internal_static_org_zennoren_cloud_forwarder_LbStatusResponse_descriptor,
        new java.lang.String[] { "Status", });
    // Resolves the features of the file and all its types and freezes the result; it runs after
    // every lookup above so the cached descriptors are complete first.
    descriptor.resolveAllFeaturesImmutable();
    // Return values are discarded; the calls only make sure the dependency classes are initialized
    // once this class is.
    com.google.protobuf.TimestampProto.getDescriptor();
    com.google.protobuf.EmptyProto.getDescriptor();
  }

  /**
   * The body is empty, so the registry passed in is left unchanged.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Overload for the full registry; it forwards to the lite overload above.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // The explicit cast selects the ExtensionRegistryLite overload; without it the call would
    // resolve to this same method and recurse without end.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }

  /**
   * Returns the file descriptor built in the static initializer. Outside callers always see it
   * fully built, because class initialization completes before any of them runs. Inside the
   * initializer it is read only after the assignment on the descriptor-building step; an earlier
   * call would return null.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor getDescriptor() {
    return descriptor;
  }
}
