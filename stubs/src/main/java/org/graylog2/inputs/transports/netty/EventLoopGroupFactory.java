// Stand-in for the host server's Netty event loop factory: the server that loads the plug-ins is not part of this project.
package org.graylog2.inputs.transports.netty;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

/** Makes the worker event loops of Netty-based inputs. */
public class EventLoopGroupFactory {
    public EventLoopGroup create(int numThreads, String name) {
        return new NioEventLoopGroup(numThreads, new ThreadFactoryBuilder().setNameFormat(name + "-%d").setDaemon(true).build());
    }
}
