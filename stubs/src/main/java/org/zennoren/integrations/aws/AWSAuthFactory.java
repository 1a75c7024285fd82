// Stand-in for the host server's AWS integration: the server that loads the plug-ins is not part of this project.
package org.zennoren.integrations.aws;

import jakarta.annotation.Nullable;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;

/**
 * AWS credentials: the given access key and secret, else the default provider chain (not allowed
 * in cloud); with a role ARN, that role is assumed with those credentials.
 */
public class AWSAuthFactory {
    public AwsCredentialsProvider create(boolean isCloud, @Nullable String region, @Nullable String accessKey,
                                         @Nullable String secretKey, @Nullable String assumeRoleArn) {
        final AwsCredentialsProvider base;
        if (accessKey != null && secretKey != null) {
            base = StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretKey));
        } else if (isCloud) {
            throw new IllegalArgumentException("An access key and secret are required");
        } else {
            base = DefaultCredentialsProvider.create();
        }
        if (assumeRoleArn == null || assumeRoleArn.isBlank()) {
            return base;
        }
        final var sts = StsClient.builder().credentialsProvider(base);
        if (region != null) {
            sts.region(Region.of(region));
        }
        return StsAssumeRoleCredentialsProvider.builder()
                .stsClient(sts.build())
                .refreshRequest(r -> r.roleArn(assumeRoleArn).roleSessionName("archive"))
                .build();
    }
}
