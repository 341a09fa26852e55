/*
 * Downloads a URL's body into a file, optionally with credentials, failing with
 * FileVeryBigException when it exceeds the given limit.
 */
package ru.cysavio.vird.logic.service.http;

import java.io.File;
import java.io.IOException;

import ru.cysavio.vird.logic.transfer.exception.FileVeryBigException;

public interface HttpService {

    void downloadFile(String url, File file, Integer limit) throws IOException, FileVeryBigException;
    void downloadFile(String url, String username, String password, File file, Integer limit) throws IOException, FileVeryBigException;

}
