package com.welleVio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HTTP. The body goes to the file's path + ".part" and is renamed
 * to the file only when complete, so a file that exists is always whole.
 */
public final class Downloader
{
    public interface ProgressListener
    {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long sentBytes);
    }

    /**
     * Returns normally when complete or stopped by the listener; throws IOException with a
     * message for an unacceptable Content-Type, an HTTP error status or an I/O failure.
     */
    public static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();

        try
        {
            if (acceptHeader != null)
            {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int status = connection.getResponseCode();

            if (status != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }

            String contentType = connection.getContentType();

            if (contentType != null && unacceptableMimeTypes != null)
            {
                // Drops parameters such as "; charset=utf-8"
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);

                if (unacceptableMimeTypes.contains(mimeType))
                {
                    throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
                }
            }

            // An unknown length (-1) counts as 0, as the listeners expect
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));

            File partFile = new File(file.getPath() + ".part");
            int chunkSize = listener.getChunkSize();
            long sentBytes = 0;
            long nextProgress = chunkSize;
            boolean stopped = false;

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile))
            {
                byte[] buffer = new byte[8192];
                int count;

                // Reads stop at each chunk's end, so progress comes at whole chunks
                while (!stopped && (count = in.read(buffer, 0, (int) Math.min(buffer.length, nextProgress - sentBytes))) != -1)
                {
                    out.write(buffer, 0, count);
                    sentBytes += count;

                    if (sentBytes == nextProgress)
                    {
                        nextProgress += chunkSize;
                        stopped = listener.onProgress(sentBytes);
                    }
                }
            }
            catch (IOException e)
            {
                partFile.delete();
                throw e;
            }

            if (stopped || listener.onProgress(sentBytes))
            {
                partFile.delete();
                return;
            }

            if (!partFile.renameTo(file))
            {
                partFile.delete();
                throw new IOException("Unable to rename " + partFile.getPath() + " to " + file.getPath());
            }
        }
        finally
        {
            connection.disconnect();
        }
    }
}
