// Stand-in for the host server's MCP output builder: the server that loads the plug-ins is not part of this project.
package org.zennoren.mcp.server;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/** Writes the Markdown text that MCP tools give back: headings, paragraphs, tables, lists and code blocks. */
public class OutputBuilder {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new Jdk8Module())
            .registerModule(new JavaTimeModule())
            .registerModule(new JodaModule());

    public enum OutputFormat {
        TABLE, LIST, CSV
    }

    private final StringBuilder text = new StringBuilder();
    private boolean codeBlockOpen = false;

    public OutputBuilder h1(String heading) {
        return line("# " + heading).lineBreak();
    }

    public OutputBuilder h2(String heading) {
        return line("## " + heading).lineBreak();
    }

    public OutputBuilder h3(String heading) {
        return line("### " + heading).lineBreak();
    }

    public OutputBuilder h4(String heading) {
        return line("#### " + heading).lineBreak();
    }

    public OutputBuilder paragraph(String paragraph) {
        return line(paragraph).lineBreak();
    }

    public OutputBuilder blockquote(String quote) {
        return line("> " + quote).lineBreak();
    }

    public OutputBuilder codeBlock(String code, String language) {
        return line("```" + language).line(code).line("```").lineBreak();
    }

    /** Opens a code block that the following output goes into, up to the end of the text. */
    public OutputBuilder openCodeBlock(String language) {
        codeBlockOpen = true;
        return line("```" + language);
    }

    public OutputBuilder lineBreak() {
        text.append('\n');
        return this;
    }

    public boolean isEmpty() {
        return text.isEmpty();
    }

    public OutputBuilder tableHeaders(String... headers) {
        return tableHeaders(Arrays.asList(headers));
    }

    public OutputBuilder tableHeaders(Collection<String> headers) {
        tableRow(headers);
        return line(headers.stream().map(h -> "---").collect(Collectors.joining(" | ", "| ", " |")));
    }

    public OutputBuilder tableRow(String... cells) {
        return tableRow(Arrays.asList(cells));
    }

    public OutputBuilder tableRow(Collection<String> cells) {
        return line(cells.stream().map(OutputBuilder::cell).collect(Collectors.joining(" | ", "| ", " |")));
    }

    /** A row of the given properties of an object, in the order of the keys. */
    public OutputBuilder tableRow(Object item, List<String> keys) {
        return tableRow(castMapValues(asMap(item), keys).values());
    }

    /** One list item of key: value lines. */
    public OutputBuilder unorderedListKVItem(Map<String, String> item) {
        String prefix = "- ";
        for (Map.Entry<String, String> entry : item.entrySet()) {
            line(prefix + entry.getKey() + ": " + (entry.getValue() == null ? "" : entry.getValue()));
            prefix = "  ";
        }
        return this;
    }

    public OutputBuilder unorderedListKVItem(Object item, List<String> keys) {
        return unorderedListKVItem(castMapValues(asMap(item), keys));
    }

    public OutputBuilder unorderedListKVItem(String[] keys, String[] values) {
        final Map<String, String> item = new LinkedHashMap<>();
        for (int i = 0; i < keys.length; i++) {
            item.put(keys[i], i < values.length ? values[i] : "");
        }
        return unorderedListKVItem(item);
    }

    /** The values as text, in the map's order; the map is a new one that the caller may change. */
    public static Map<String, String> castMapValues(Map<String, ?> map) {
        final Map<String, String> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(key, asText(value)));
        return result;
    }

    /** The values of the given keys as text, in the order of the keys; a missing key gives an empty value. */
    public static Map<String, String> castMapValues(Map<String, ?> map, List<String> keys) {
        final Map<String, String> result = new LinkedHashMap<>();
        keys.forEach(key -> result.put(key, asText(map.get(key))));
        return result;
    }

    /** Collects rows into CSV text: a header line of the keys, then one line a row. */
    public static Collector<String[], ?, String> toCsvString(String[] keys) {
        return Collectors.collectingAndThen(Collectors.toList(), rows -> {
            final StringBuilder csv = new StringBuilder(csvLine(keys));
            rows.forEach(row -> csv.append(csvLine(row)));
            return csv.toString();
        });
    }

    @Override
    public String toString() {
        return codeBlockOpen ? text + "```\n" : text.toString();
    }

    private OutputBuilder line(String line) {
        text.append(line).append('\n');
        return this;
    }

    private static Map<String, Object> asMap(Object item) {
        return MAPPER.convertValue(item, new TypeReference<Map<String, Object>>() {});
    }

    private static String asText(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static String cell(String value) {
        return value == null ? "" : value.replace("|", "\\|").replace("\r", " ").replace("\n", " ");
    }

    private static String csvLine(String[] values) {
        return Arrays.stream(values)
                .map(v -> v == null ? "" : v)
                .map(v -> v.contains(",") || v.contains("\"") || v.contains("\n") ? "\"" + v.replace("\"", "\"\"") + "\"" : v)
                .collect(Collectors.joining(",")) + "\n";
    }
}
