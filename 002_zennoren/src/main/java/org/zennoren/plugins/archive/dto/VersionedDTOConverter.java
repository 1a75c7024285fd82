package org.zennoren.plugins.archive.dto;

/**
 * Converts between a domain object and its stored, versioned DTO. fromDto reads every stored
 * version; toDto writes the current one.
 */
public interface VersionedDTOConverter<D, T> {
    T fromDto(D dto);

    D toDto(T object);

    Class<D> dtoClass();
}
