package com.torroza.chdev.ks.rssmanager;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The channel element of the RSS xml which is being fetched.
 * It stores the elements every RSS 2.0 channel has; the others (items, language, dates...) are skipped.
 *
 */
@Root(strict = false)
public class Channel {
    @Element
    private String title;

    @Element
    private String link;

    @Element
    private String description;

    @Override
    public String toString() {
        return "Channel{" +
                "title='" + title + '\'' +
                ", link='" + link + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
