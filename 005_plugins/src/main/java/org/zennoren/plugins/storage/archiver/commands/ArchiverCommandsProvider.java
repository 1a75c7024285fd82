/*
 * Registers an "archiver" command group on the command-line builder; its run command is both the
 * only command and the default one when no subcommand is named.
 */
package org.zennoren.plugins.storage.archiver.commands;

import com.github.rvesse.airline.builder.CliBuilder;
import com.google.common.collect.ImmutableSet;

import org.graylog2.bootstrap.CliCommand;
import org.graylog2.bootstrap.CliCommandsProvider;

public class ArchiverCommandsProvider implements CliCommandsProvider {
    @Override
    public void addTopLevelCommandsOrGroups(CliBuilder<CliCommand> cliBuilder) {
        cliBuilder
                .withGroup("archiver")
                .withDescription("Graylog Archiver")
                .withDefaultCommand(ArchiverRunCommand.class)
                .withCommands(ImmutableSet.of(ArchiverRunCommand.class));
    }
}
