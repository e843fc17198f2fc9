package com.welradex.eminem_song3.eminem;

import java.io.File;

/**
 * What a fetch came to: the fetched file, or null when there is none.
 */
final class DownloadResult {
    final File file;

    DownloadResult(File file) {
        this.file = file;
    }
}
