/*
 * Command-line tool that starts the logic module's Spring context, downloads a URL into a temp
 * file, prints its path and size, then deletes it. It exits with 2 for a wrong argument count, 1
 * when the file is over the limit or the download fails, and 0 otherwise.
 */
package ru.cysavio.vird.examples;

import java.io.File;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import ru.cysavio.vird.logic.service.file.LocalFileSystemService;
import ru.cysavio.vird.logic.service.http.HttpService;
import ru.cysavio.vird.logic.transfer.exception.FileVeryBigException;

/**
 * Downloads a URL into a temp file through the logic module's services, prints the file and its
 * size and deletes it. Arguments: url [limit] [user password].
 */
public class DownloadExample {

    public static void main(String[] args) throws Exception {
        // One to four arguments are accepted; anything else prints usage and exits with status 2.
        if (args.length < 1 || args.length > 4) {
            System.err.println("Usage: DownloadExample url [limit] [user password]");
            System.exit(2);
        }
        String url = args[0];
        // An even count means a limit is present: "url 500" and "url 500 user pw" set 500, while
        // "url" and "url user pw" leave it null.
        Integer limit = args.length % 2 == 0 ? Integer.valueOf(args[1]) : null;
        int status = 0;
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(LogicConfiguration.class);
        try {
            LocalFileSystemService fileSystemService = context.getBean(LocalFileSystemService.class);
            HttpService httpService = context.getBean(HttpService.class);
            File file = fileSystemService.getTempFile("download");
            if (args.length >= 3) {
                // User and password are always the last two arguments, whether or not a limit
                // comes before them.
                httpService.downloadFile(url, args[args.length - 2], args[args.length - 1], file, limit);
            } else {
                httpService.downloadFile(url, file, limit);
            }
            System.out.println(file + ": " + file.length() + " bytes");
            // The temp file is deleted only after a successful download.
            fileSystemService.deleteTempFile(file);
        } catch (FileVeryBigException e) {
            System.err.println("The file is over the limit of " + limit + " bytes");
            status = 1;
        } catch (IllegalStateException e) {
            System.err.println("Download failed: " + e.getMessage());
            status = 1;
        } finally {
            // The context is closed before System.exit, so its services and scheduling shut down
            // on every path.
            context.close();
        }
        System.exit(status);
    }
}
