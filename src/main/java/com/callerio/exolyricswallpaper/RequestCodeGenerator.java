package com.callerio.exolyricswallpaper;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for pending intents, each one new, so that no two are taken for the same. */
final class RequestCodeGenerator {

    private static final AtomicInteger LAST = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    static int next() {
        return LAST.incrementAndGet();
    }
}
