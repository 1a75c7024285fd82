/*
 * Reports a Sigma rule whose id or title clashes with an existing one, as a bad-request error that
 * names both values and keeps the MongoException as its cause.
 */
package org.zennoren.plugins.securityapp.sigma;

import com.mongodb.MongoException;

import jakarta.ws.rs.BadRequestException;

import org.graylog2.shared.utilities.StringUtils;

public class DuplicateRuleException extends BadRequestException {
    public DuplicateRuleException(String title, String ruleId, MongoException e) {
        super(StringUtils.f("A Sigma Rule already exists with id [%s] or title [%s]. Please specify different values.", ruleId, title), e);
    }
}
