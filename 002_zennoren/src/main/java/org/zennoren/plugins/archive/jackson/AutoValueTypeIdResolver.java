package org.zennoren.plugins.archive.jackson;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.AnnotatedClass;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.jsontype.impl.TypeIdResolverBase;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.List;

/**
 * Resolves abstract class names to (auto-value) implementation class names.
 *
 * In your POJO mark the class as follows with the {@link AutoValue}, {@link JsonTypeInfo} and {@link JsonSubTypes}
 * annotations:
 *
 * <pre>
 * {@code
 * @JsonTypeInfo(use = JsonTypeInfo.Id.CUSTOM, include = JsonTypeInfo.As.PROPERTY, property = "type")
 * @JsonTypeIdResolver({AutoValueTypeIdResolver.class})
 * @JsonSubTypes({
 *   @JsonSubTypes.Type(value = Yak.class, name = "yak"),
 *   @JsonSubTypes.Type(value = Dog.class, name = "dog"),
 *   @JsonSubTypes.Type(value = Cat.class, name = "cat")})
 * public abstract class Animal {
 * }
 * }
 * </pre>
 *
 * and then:
 *
 * <pre>
 * @AutoValue
 * @JsonAutoDetect
 * @JsonDeserialize(builder = AutoValue_Yak.Builder.class)
 * public abstract class Yak extends Animal {
 *     @JsonProperty("hair")
 *     public abstract boolean hair();
 *     ...
 * }
 * </pre>
 *
 * You can serialize as usual. To deserialize use:
 *
 * <pre>
 * {@code
 * Animal animal = mapper.readValue(json, Animal.class);
 * }
 * </pre>
 */
public class AutoValueTypeIdResolver extends TypeIdResolverBase {
    private static final JacksonAnnotationIntrospector ANNOTATION_INTROSPECTOR = new JacksonAnnotationIntrospector();
    private static final ObjectMapper mapper = new ObjectMapper();

    private JavaType baseType;

    @Override
    public void init(JavaType baseType) {
        this.baseType = baseType;
    }

    @Override
    public JsonTypeInfo.Id getMechanism() {
        return JsonTypeInfo.Id.CUSTOM;
    }

    @Override
    public String idFromValue(Object o) {
        // Uses the runtime class of the value, not a declared type.
        return idFromValueAndType(o, o.getClass());
    }

    @Override
    public String idFromValueAndType(Object o, Class<?> type) {
        // Maps the generated class to its abstract type, e.g. "com.x.AutoValue_Yak" becomes
        // "com.x.Yak". Every "AutoValue_" in the name is removed, not only the prefix.
        final String name = o.getClass().getCanonicalName().replace("AutoValue_", "");

        final List<NamedType> subtypes = getSubtypes(mapper.getSerializationConfig(), o.getClass());

        // Null when no @JsonSubTypes is found. That case falls through to the exception below.
        if (subtypes != null) {
            for (NamedType subtype : subtypes) {
                // Matching is by exact canonical name. A subtype listed under another class name
                // never matches.
                if (subtype.getType().getCanonicalName().equals(name)) {
                    return subtype.getName();
                }
            }
        }

        throw new IllegalArgumentException("Unknown value type: " + o.getClass().getCanonicalName() + " (@JsonSubTypes.Type annotation missing?)");
    }

    @Override
    public JavaType typeFromId(DatabindContext context, String id) {
        // Subtypes are read from the base type given to init, using the context's config.
        final List<NamedType> subtypes = getSubtypes(context.getConfig(), baseType.getRawClass());

        if (subtypes != null) {
            for (NamedType subtype : subtypes) {
                if (subtype.getName().equals(id)) {
                    // Builds the subtype as a specialization of the base type, so type parameters
                    // of the base are carried over.
                    return TypeFactory.defaultInstance().constructSpecializedType(baseType, subtype.getType());
                }
            }
        }

        // An id with no @JsonSubTypes entry fails deserialization here. It does not fall back to
        // the base type.
        throw new IllegalArgumentException("Cannot find class for id '" + id + "' (@JsonSubTypes.Type annotation missing?)");
    }

    private List<NamedType> getSubtypes(MapperConfig<?> config, Class<?> annotatedClass) {
        final JavaType javaType = TypeFactory.defaultInstance().constructType(annotatedClass);

        // No mix-in resolver is passed, so only annotations on the classes themselves are seen.
        return ANNOTATION_INTROSPECTOR.findSubtypes(AnnotatedClass.construct(javaType, config, null));
    }
}
