/*
 * Reads archive backend settings with Jackson, where the "type" property picks the settings class,
 * and writes them back with the same type and snake_case keys.
 */
package org.zennoren.plugins.archive.backends;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import org.junit.jupiter.api.Test;
import org.zennoren.plugins.archive.backends.fs.FSBackendSettingsDTOV1;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** The stored backend settings pick their class by their "type", which is also the backend factory key. */
class ArchiveBackendSettingsDTOTest {
    /**
     * Jdk8Module lets Jackson read and write Optional values.
     */
    private final ObjectMapper objectMapper = new ObjectMapper().registerModule(new Jdk8Module());

    @Test
    void typeSelectsTheSettingsClassAndIsWrittenBack() throws Exception {
        // The fs-1 type maps to the file system settings class, and output_path binds to
        // outputPath.
        final ArchiveBackendConfig config = objectMapper.readValue(
                "{\"title\":\"Local\",\"description\":\"\",\"settings\":{\"type\":\"fs-1\",\"output_path\":\"/var/archives\"}}",
                ArchiveBackendConfig.class);

        assertThat(config.settings()).isInstanceOf(FSBackendSettingsDTOV1.class);
        assertThat(config.settings().outputPath()).isEqualTo("/var/archives");
        // Serialising writes type first and keeps the snake_case name, so the stored form reads
        // back to the same class.
        assertThat(objectMapper.writeValueAsString(config.settings()))
                .isEqualTo("{\"type\":\"fs-1\",\"output_path\":\"/var/archives\"}");
    }

    @Test
    void anUnknownTypeIsRejected() {
        // ftp-1 is not a registered type, and the error message names it.
        assertThatThrownBy(() -> objectMapper.readValue("{\"type\":\"ftp-1\",\"output_path\":\"/x\"}", ArchiveBackendSettingsDTO.class))
                .hasMessageContaining("ftp-1");
    }
}
