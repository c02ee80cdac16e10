package com.torroza.chdev.ks.rssmanager;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

/** The RSS root read from an RSS 2.0 document with simple-xml: its version attribute and its channel. */
public class RSSTest {

    @Test
    public void readsVersionAndChannelOfAnRss2Document() throws Exception {
        String xml = "<rss version=\"2.0\"><channel>"
                + "<title>Sygnul news</title><link>https://news.example/</link><description>Release notes</description>"
                + "<language>en</language><item><title>1.0 is out</title></item>"
                + "</channel></rss>";

        RSS rss = new Persister().read(RSS.class, xml);

        assertEquals("2.0", rss.getVersion());
        assertEquals("RSS{version='2.0', channel=Channel{title='Sygnul news', link='https://news.example/', "
                + "description='Release notes'}}", rss.toString());
    }
}
