/*
 * Stand-in for the makeup item server: GET /makeup/list lists the items (the order the editor
 * shows), /makeup/zip/<folder>.zip is an item's zip (config.json with its name and colours, and
 * thumb.png, the layout that src/main/assets/makeup_v2 uses) and /makeup/thumb/<folder>.png its
 * preview.
 */
package com.taldetix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class MakeupApi implements HttpHandler {

    /** folder, name, lip, cheek and eye colours. */
    private static final String[][] ITEMS = {
            {"rose", "Rose", "#C8385A", "#E07A8A", "#6A4A7A"},
            {"plum", "Plum", "#7B2A55", "#C77A9A", "#4A3A6A"},
            {"coral", "Coral", "#E5533D", "#F08A6E", "#B5654A"},
            {"peach", "Peach", "#F2836B", "#F7B29A", "#C79070"},
            {"nude", "Nude", "#C27C6B", "#E0A590", "#8C6A5A"},
    };

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/makeup/list")) {
            StringBuilder json = new StringBuilder("{\"items\":[");
            for (int i = 0; i < ITEMS.length; i++) {
                String folder = ITEMS[i][0];
                json.append(i > 0 ? "," : "").append("{\"folder\":\"").append(folder)
                        .append("\",\"name\":\"").append(ITEMS[i][1])
                        .append("\",\"thumb\":\"makeup/thumb/").append(folder).append(".png\"")
                        .append(",\"zip\":\"makeup/zip/").append(folder).append(".zip\"}");
            }
            StubServer.sendJson(exchange, json.append("]}").toString());
            return;
        }
        for (String[] item : ITEMS) {
            if (path.equals("/makeup/thumb/" + item[0] + ".png")) {
                StubServer.send(exchange, 200, "image/png", thumb(item[2]));
                return;
            }
            if (path.equals("/makeup/zip/" + item[0] + ".zip")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ZipOutputStream zip = new ZipOutputStream(bytes);
                zip.putNextEntry(new ZipEntry("config.json"));
                zip.write(("{\"name\":\"" + item[1] + "\",\"colors\":{\"lip\":\"" + item[2] + "\",\"cheek\":\""
                        + item[3] + "\",\"eye\":\"" + item[4] + "\"}}").getBytes("UTF-8"));
                zip.putNextEntry(new ZipEntry("thumb.png"));
                zip.write(thumb(item[2]));
                zip.close();
                StubServer.send(exchange, 200, "application/zip", bytes.toByteArray());
                return;
            }
        }
        StubServer.send(exchange, 404, "text/plain", new byte[0]);
    }

    /** A disc of the lip colour. */
    private static byte[] thumb(String colour) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(colour));
        g.fillOval(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
