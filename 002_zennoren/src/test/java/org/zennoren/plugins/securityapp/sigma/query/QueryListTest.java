package org.zennoren.plugins.securityapp.sigma.query;

import com.fasterxml.jackson.databind.node.TextNode;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.zennoren.plugins.securityapp.sigma.rules.detection.Detection;
import org.zennoren.plugins.securityapp.sigma.rules.detection.DetectionSearch;
import org.zennoren.plugins.securityapp.sigma.rules.detection.SearchIdentifier;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Value modifiers turn a field's value into a regular expression of the escaped value, or the value itself for "re".
 * Conditions join the searches with AND binding tighter than OR, and leave each search as it is for its other uses.
 */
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

    /** A map search of field and value pairs. */
    private static DetectionSearch search(String... fieldsAndValues) {
        final Set<SearchIdentifier> identifiers = new LinkedHashSet<>();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            identifiers.add(SearchIdentifier.builder().field(fieldsAndValues[i]).values(TextNode.valueOf(fieldsAndValues[i + 1])).build());
        }
        return DetectionSearch.builder().type(DetectionSearch.Type.MAP).searches(identifiers).build();
    }

    private static String query(List<String> conditions, Map<String, DetectionSearch> searches) throws SigmaQueryCreationException {
        return SigmaQueryBuilder.createQueryString(Detection.builder().condition(conditions).searches(searches).build());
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

    @Test
    void lowerCaseAndBindsTighterThanOr() throws Exception {
        assertThat(query(List.of("a or b and c"), Map.of("a", search("A", "a"), "b", search("B", "b"), "c", search("C", "c"))))
                .isEqualTo("((A: \"a\") OR ((B: \"b\") AND (C: \"c\")))");
    }

    @Test
    void oneOfASingleSearchKeepsTheAndBetweenItsFields() throws Exception {
        assertThat(query(List.of("1 of sel*"), Map.of("sel", search("A", "a", "B", "b"))))
                .isEqualTo("((A: \"a\") AND (B: \"b\"))");
    }

    @Test
    void aSearchNegatedInOneConditionStaysPlainInTheNext() throws Exception {
        assertThat(query(List.of("not sel", "sel"), Map.of("sel", search("A", "a"))))
                .isEqualTo("((NOT (A: \"a\")) OR (A: \"a\"))");
    }

    @Test
    void aNegatedValueIsRenderedWithNot() {
        final QueryList value = new QueryList("a", true);
        value.negate();
        assertThat(value.toQueryString()).isEqualTo("(NOT (\"a\"))");
    }
}
