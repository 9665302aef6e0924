package com.callerio.exolyricswallpaper;

/** How the songs are played: streamed by AudioService. */
enum PlayerType { STREAM }
