/*
 * Concrete class for ArchiveBackendConfig that passes id, title, description and settings to the
 * generated superclass. Only the id may be null.
 */
package org.zennoren.plugins.archive.backends;

import javax.annotation.Nullable;

final class AutoValue_ArchiveBackendConfig extends $AutoValue_ArchiveBackendConfig {
  AutoValue_ArchiveBackendConfig(
      @Nullable String id,
      String title,
      String description,
      ArchiveBackendSettingsDTO settings) {
    super(id, title, description, settings);
  }
}
