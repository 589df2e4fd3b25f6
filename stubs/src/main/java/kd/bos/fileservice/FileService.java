// Stand-in for the host platform: file service over a local folder; files are addressed by path or by a URL carrying "path=".
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.url.UrlService;

public class FileService {

    private final Path root;

    public FileService(Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    /** Stores the item's content at its path and returns the stored path ("/a/b.pdf"). */
    public String upload(FileItem item) {
        Path target = toFile(item.getPath());
        if (item.isCreateNewFileWhenExists() && Files.exists(target)) {
            String name = target.getFileName().toString();
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name;
            String ext = dot > 0 ? name.substring(dot) : "";
            int n = 1;
            while (Files.exists(target)) {
                target = target.resolveSibling(base + "(" + n++ + ")" + ext);
            }
        }
        try {
            Files.createDirectories(target.getParent());
            Files.copy(item.getInputStream(), target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "/" + root.relativize(target).toString().replace('\\', '/');
    }

    public InputStream getInputStream(String url) {
        Path file = toFile(url);
        try {
            return new ByteArrayInputStream(Files.readAllBytes(file));
        } catch (IOException e) {
            throw new UncheckedIOException("file not found: " + url, e);
        }
    }

    public void download(String url, OutputStream out, String userAgent) {
        try {
            Files.copy(toFile(url), out);
        } catch (IOException e) {
            throw new UncheckedIOException("file not found: " + url, e);
        }
    }

    /** Writes a zip with one folder per request dir holding its files. */
    public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
        try {
            ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8);
            for (BatchDownloadRequest.Dir dir : request.getDirs()) {
                String folder = dir.getName() == null || dir.getName().isEmpty() ? "" : dir.getName() + "/";
                if (!folder.isEmpty()) {
                    zip.putNextEntry(new ZipEntry(folder));
                    zip.closeEntry();
                }
                for (BatchDownloadRequest.File file : dir.getFiles()) {
                    zip.putNextEntry(new ZipEntry(folder + file.getName()));
                    Files.copy(toFile(file.getPath()), zip);
                    zip.closeEntry();
                }
            }
            zip.finish();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Resolves a stored path, a full attachment URL or any URL with a "path=" query to the local file. */
    private Path toFile(String url) {
        if (url == null) {
            throw new IllegalArgumentException("url is null");
        }
        String path = url;
        int at = path.indexOf("path=");
        if (at >= 0) {
            path = path.substring(at + 5);
            int amp = path.indexOf('&');
            if (amp >= 0) {
                path = path.substring(0, amp);
            }
            if (path.indexOf('%') >= 0) {
                path = URLDecoder.decode(path, StandardCharsets.UTF_8);
            }
        } else if (path.startsWith(UrlService.getDomainContextUrl())) {
            path = path.substring(UrlService.getDomainContextUrl().length());
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        Path file = root.resolve(path).normalize();
        if (!file.startsWith(root)) {
            throw new IllegalArgumentException("path outside the file store: " + url);
        }
        return file;
    }
}
