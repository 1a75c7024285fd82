package org.zennoren.plugins.securityapp.sigma.query;

import com.fasterxml.jackson.databind.node.TextNode;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.zennoren.plugins.securityapp.sigma.rules.detection.Detection;
import org.zennoren.plugins.securityapp.sigma.rules.detection.DetectionSearch;
import org.zennoren.plugins.securityapp.sigma.rules.detection.SearchIdentifier;

import static org.assertj.core.api.Assertions.assertThat;

/** Value modifiers turn a field's value into a regular expression of the escaped value, or the value itself for "re". */
class QueryListTest {
    private static String query(String modifier, String value) throws SigmaQueryCreationException {
        final SearchIdentifier identifier = SearchIdentifier.builder()
                .field("Image")
                .modifiers(modifier == null ? null : List.of(modifier))
                .values(TextNode.valueOf(value))
                .build();
        return SigmaQueryBuilder.createQueryString(Detection.builder()
                .condition(List.of("selection"))
                .searches(Map.of("selection", DetectionSearch.builder().type(DetectionSearch.Type.MAP).searches(Set.of(identifier)).build()))
                .build());
    }

    @Test
    void withoutModifierTheValueIsAQuotedPhrase() throws Exception {
        assertThat(query(null, "a.exe")).isEqualTo("(Image: \"a.exe\")");
    }

    @Test
    void containsStartsWithAndEndsWithPlaceWildcardsAroundTheEscapedValue() throws Exception {
        assertThat(query("contains", "a.exe")).isEqualTo("(Image: /.*a\\.exe.*/)");
        assertThat(query("startswith", "a.exe")).isEqualTo("(Image: /a\\.exe.*/)");
        assertThat(query("endswith", "a.exe")).isEqualTo("(Image: /.*a\\.exe/)");
    }

    @Test
    void aRegularExpressionIsUsedUnescaped() throws Exception {
        assertThat(query("re", "a.*\\.exe")).isEqualTo("(Image: /a.*\\.exe/)");
    }
}
