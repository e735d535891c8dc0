package picserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's picture server, a PHP service that is not part of this project. It
 * serves the paths that ContextHandler calls under the address it is started on, keeping its
 * users and pictures in memory while it runs. main takes the address to serve, as the README
 * shows; the tests and the start call start(url).
 */
public class PictureServer {

    private static final int PAGE_SIZE = 10;

    private static class Pic {
        String id, owner;
        byte[] big, small;
        Set<String> favs = new HashSet<String>();
    }

    private final String base;
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final List<Pic> pics = new ArrayList<Pic>();
    private int lastUser = 0, lastPic = 0;

    private PictureServer(String base) {
        this.base = base;
    }

    /** Serves the given address; null when its port is served already. */
    public static HttpServer start(String url) throws IOException {
        URI uri = URI.create(url);
        final PictureServer pictures = new PictureServer(url);
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        } catch (BindException e) {
            return null;
        }
        final int cut = uri.getPath().length();
        server.createContext(uri.getPath(), exchange -> {
            int status = 200;
            Object answer;
            try {
                synchronized (pictures) {
                    answer = pictures.answer(exchange.getRequestURI().getPath().substring(cut), exchange);
                }
            } catch (JSONException | RuntimeException e) {
                answer = status("fail", e.toString());
            }
            if (answer == null) {
                status = 404;
                answer = status("fail", "no such path");
            }
            byte[] out = answer instanceof byte[] ? (byte[]) answer
                    : answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type",
                    answer instanceof byte[] ? "image/jpeg" : "application/json");
            exchange.sendResponseHeaders(status, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(args[0]);
        System.out.println("Picture server at " + args[0]);
    }

    private Object answer(String path, HttpExchange exchange) throws IOException, JSONException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String user = header(exchange, "Id");
        if (user != null && !String.valueOf(tokens.get(user)).equals(header(exchange, "Token")))
            user = null;
        if (path.equals("/generateUser.php")) {
            String id = String.valueOf(++lastUser);
            tokens.put(id, UUID.randomUUID().toString());
            return new JSONObject().put("id", id).put("pass", tokens.get(id)).put("name", "user" + id);
        }
        if (path.equals("/queryPic.php")) {
            JSONArray found = new JSONArray();
            Pic pic = find(exchange.getRequestURI().getQuery().replace("qid=", ""));
            if (pic != null)
                found.put(json(pic, user));
            return found;
        }
        if (path.startsWith("/pics/")) {
            String[] parts = path.split("/");
            Pic pic = find(parts[2]);
            return pic == null ? null : parts[3].equals("small") ? pic.small : pic.big;
        }
        if (user == null)
            return status("fail", "not logged in");
        if (path.equals("/getPic.php")) {
            JSONObject query = new JSONObject(new String(body, StandardCharsets.UTF_8));
            boolean mine = "true".equals(query.optString("isowner"));
            boolean favs = "true".equals(query.optString("isfav"));
            int skip = query.getInt("offset");
            JSONArray page = new JSONArray();
            for (int i = pics.size() - 1; i >= 0 && page.length() < PAGE_SIZE; i--) {
                Pic pic = pics.get(i);
                if ((mine && !pic.owner.equals(user)) || (favs && !pic.favs.contains(user)))
                    continue;
                if (skip-- <= 0)
                    page.put(json(pic, user));
            }
            return new JSONObject().put("dbResult", page);
        }
        if (path.equals("/uploadPic.php")) {
            Pic pic = new Pic();
            pic.big = filePart(body, exchange.getRequestHeaders().getFirst("Content-Type"));
            pic.small = thumbnail(pic.big);
            if (pic.small == null)
                return status("fail", "uploadedFile is not a picture");
            pic.id = String.valueOf(++lastPic);
            pic.owner = user;
            pics.add(pic);
            return status("success", null);
        }
        Pic pic = find(header(exchange, "FID"));
        if (pic == null)
            return status("fail", "no such picture");
        if (path.equals("/addFavor.php"))
            pic.favs.add(user);
        else if (path.equals("/deleteFavor.php"))
            pic.favs.remove(user);
        else if (path.equals("/deletePic.php") && pic.owner.equals(user))
            pics.remove(pic);
        else
            return status("fail", "not allowed");
        return status("success", null);
    }

    private Pic find(String id) {
        for (Pic pic : pics)
            if (pic.id.equals(id))
                return pic;
        return null;
    }

    private JSONObject json(Pic pic, String user) throws JSONException {
        return new JSONObject().put("id", pic.id).put("favor", String.valueOf(pic.favs.size()))
                .put("user_id", pic.owner).put("isFavored", String.valueOf(pic.favs.contains(user)))
                .put("small_pic", base + "/pics/" + pic.id + "/small")
                .put("big_pic", base + "/pics/" + pic.id + "/big");
    }

    private static JSONObject status(String status, String errMsg) {
        try {
            return new JSONObject().put("status", status).put("errMsg", errMsg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    // The bytes of the multipart part named "uploadedFile".
    private static byte[] filePart(byte[] body, String contentType) {
        String boundary = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int name = text.indexOf("name=\"uploadedFile\"");
        if (name < 0)
            return new byte[0];
        int start = text.indexOf("\r\n\r\n", name) + 4;
        return Arrays.copyOfRange(body, start, text.indexOf(boundary, start));
    }

    // A JPEG 128 pixels wide, or null when the bytes are not a picture.
    private static byte[] thumbnail(byte[] picture) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
        if (image == null)
            return null;
        int height = Math.max(1, image.getHeight() * 128 / image.getWidth());
        BufferedImage small = new BufferedImage(128, height, BufferedImage.TYPE_INT_RGB);
        small.createGraphics().drawImage(image, 0, 0, 128, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", out);
        return out.toByteArray();
    }
}
