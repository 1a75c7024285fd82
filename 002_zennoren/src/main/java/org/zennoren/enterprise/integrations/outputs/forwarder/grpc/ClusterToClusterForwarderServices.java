package org.zennoren.enterprise.integrations.outputs.forwarder.grpc;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedFile;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.TimestampProto;

public final class ClusterToClusterForwarderServices extends GeneratedFile {
    static final Descriptors.Descriptor
            internal_static_org_zennoren_enterprise_integrations_outputs_forwarder_grpc_ForwardMessageRequest_descriptor;
    static final GeneratedMessage.FieldAccessorTable
            internal_static_org_zennoren_enterprise_integrations_outputs_forwarder_grpc_ForwardMessageRequest_fieldAccessorTable;
    static final Descriptors.Descriptor
            internal_static_org_zennoren_enterprise_integrations_outputs_forwarder_grpc_ForwardMessageResponse_descriptor;
    static final GeneratedMessage.FieldAccessorTable
            internal_static_org_zennoren_enterprise_integrations_outputs_forwarder_grpc_ForwardMessageResponse_fieldAccessorTable;
    private static final Descriptors.FileDescriptor descriptor;

    static {
        RuntimeVersion.validateProtobufGencodeVersion(RuntimeVersion.RuntimeDomain.PUBLIC, 4, 34, 1, "", "ClusterToClusterForwarderServices");
        String[] descriptorData = {"\n+cluster-to-cluster-forwarder-services.proto\u0012:org.graylog.enterprise.integrations.outputs.forwarder.grpc\u001a\u001fgoogle/protobuf/timestamp.proto\"\u00b2\u0001\n\u0015ForwardMessageRequest\u0012\u0013\n\u000bpayloadType\u0018\u0001 \u0001(\t\u0012\u000f\n\u0007payload\u0018\u0002 \u0001(\f\u0012\u0011\n\tclusterId\u0018\u0003 \u0001(\t\u0012\u000e\n\u0006nodeId\u0018\u0004 \u0001(\t\u0012\n\n\u0002id\u0018\u0005 \u0001(\t\u0012-\n\ttimestamp\u0018\u0006 \u0001(\u000b2\u001a.google.protobuf.Timestamp\u0012\u0015\n\rjournalOffset\u0018\u0007 \u0001(\u0004\"\u00d2\u0001\n\u0016ForwardMessageResponse\u0012\u0016\n\u000emessageSuccess\u0018\u0001 \u0001(\b\u0012\n\n\u0002id\u0018\u0002 \u0001(\t\u0012\u0011\n\trequestId\u0018\u0003 \u0001(\t\u0012-\n\ttimestamp\u0018\u0004 \u0001(\u000b2\u001a.google.protobuf.Timestamp\u00124\n\u0010requestTimestamp\u0018\u0005 \u0001(\u000b2\u001a.google.protobuf.Timestamp\u0012\u001c\n\u0014requestJournalOffset\u0018\u0006 \u0001(\u00042\u00e5\u0001\n\u001eForwardMessageStreamingService\u0012\u00c2\u0001\n\u0015messageRequestHandler\u0012Q.org.graylog.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageRequest\u001aR.org.graylog.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageResponse(\u00010\u0001B\u0002P\u0001b\u0006proto3"};
        descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[]{TimestampProto.getDescriptor()});
        internal_static_org_zennoren_enterprise_integrations_outputs_forwarder_grpc_ForwardMessageRequest_descriptor = getDescriptor().getMessageType(0);
        internal_static_org_zennoren_enterprise_integrations_outputs_forwarder_grpc_ForwardMessageRequest_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_org_zennoren_enterprise_integrations_outputs_forwarder_grpc_ForwardMessageRequest_descriptor, new String[]{"PayloadType", "Payload", "ClusterId", "NodeId", "Id", "Timestamp", "JournalOffset"});
        internal_static_org_zennoren_enterprise_integrations_outputs_forwarder_grpc_ForwardMessageResponse_descriptor = getDescriptor().getMessageType(1);
        internal_static_org_zennoren_enterprise_integrations_outputs_forwarder_grpc_ForwardMessageResponse_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(internal_static_org_zennoren_enterprise_integrations_outputs_forwarder_grpc_ForwardMessageResponse_descriptor, new String[]{"MessageSuccess", "Id", "RequestId", "Timestamp", "RequestTimestamp", "RequestJournalOffset"});
        descriptor.resolveAllFeaturesImmutable();
        TimestampProto.getDescriptor();
    }

    private ClusterToClusterForwarderServices() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }
}
