package com.torroza.chdev.ks.rssmanager;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Root element of the RSS xml which is being fetched.
 * It stores version and channel data of RSS feed.
 *
 */
@Root
public class RSS {
    @Attribute
    private String version;

    @Element
    private Channel channel;

    public String getVersion() {
        return version;
    }

    void setVersion(String version) {
        this.version = version;
    }

    public Channel getChannel() {
        return channel;
    }

    void setChannel(Channel channel) {
        this.channel = channel;
    }

    @Override
    public String toString() {
        return "RSS{" +
                "version='" + version + '\'' +
                ", channel=" + channel +
                '}';
    }
}
