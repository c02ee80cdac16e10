package com.torroza.chdev.ks.rssmanager;

public final class R {
    public static final class string {
        /**
         *
         * Values: 0x7f09006c
         */
        public static final int app_name=0x7f09006c;
        /**
         *
         * Values: 0x7f09006d
         */
        public static final int cancel=0x7f09006d;
        /**
         *
         * Values: 0x7f0901fe
         */
        public static final int loading_feeds=0x7f0901fe;
    }
}
