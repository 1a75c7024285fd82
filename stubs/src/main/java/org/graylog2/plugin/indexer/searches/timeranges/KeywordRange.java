// Stand-in for the host server's search model: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.indexer.searches.timeranges;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.joda.time.DateTime;

/**
 * A range given in words ("last five minutes"). Turning the words into bounds is the host's natural
 * date parser's work, which this host does not have.
 */
public class KeywordRange extends TimeRange {
    public static final String KEYWORD = "keyword";

    private final String keyword;
    private final String timezone;

    private KeywordRange(String keyword, String timezone) {
        this.keyword = keyword;
        this.timezone = timezone;
    }

    @JsonCreator
    public static KeywordRange create(@JsonProperty("keyword") String keyword, @JsonProperty("timezone") String timezone) {
        return new KeywordRange(keyword, timezone);
    }

    @Override
    public String type() {
        return KEYWORD;
    }

    @JsonProperty("keyword")
    public String keyword() {
        return keyword;
    }

    @JsonProperty("timezone")
    public String timezone() {
        return timezone;
    }

    @Override
    public DateTime getFrom() {
        throw new UnsupportedOperationException("This host cannot turn the keyword range \"" + keyword + "\" into bounds");
    }

    @Override
    public DateTime getTo() {
        throw new UnsupportedOperationException("This host cannot turn the keyword range \"" + keyword + "\" into bounds");
    }
}
