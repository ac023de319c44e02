/*
 * Stand-in for the online collage-template server: GET /collage/templates lists the templates,
 * /collage/zip/<name>.zip is a template's zip (template.json and thumb.png, the layout that
 * src/main/assets/collage uses) and /collage/thumb/<name>.png its thumbnail.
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

public class CollageApi implements HttpHandler {

    /** name, funny, cells as left, top, right, bottom fractions. */
    private static final Object[][] TEMPLATES = {
            {"c_4_2", false, new double[][]{{0, 0, 1, .6}, {0, .6, 1 / 3.0, 1}, {1 / 3.0, .6, 2 / 3.0, 1}, {2 / 3.0, .6, 1, 1}}},
            {"c_2_3", false, new double[][]{{0, 0, .35, 1}, {.35, 0, 1, 1}}},
            {"f_1_2", true, new double[][]{{.15, .15, .85, .85}}},
    };

    /** How many zips were served, for the tests. */
    public static volatile int zipRequests = 0;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/collage/templates")) {
            StringBuilder json = new StringBuilder("{\"templates\":[");
            for (int i = 0; i < TEMPLATES.length; i++) {
                String name = (String) TEMPLATES[i][0];
                json.append(i > 0 ? "," : "").append("{\"name\":\"").append(name)
                        .append("\",\"count\":").append(((double[][]) TEMPLATES[i][2]).length)
                        .append(",\"funny\":").append(TEMPLATES[i][1])
                        .append(",\"url\":\"collage/zip/").append(name).append(".zip\"")
                        .append(",\"thumb\":\"collage/thumb/").append(name).append(".png\"}");
            }
            StubServer.sendJson(exchange, json.append("]}").toString());
            return;
        }
        for (Object[] template : TEMPLATES) {
            if (path.equals("/collage/thumb/" + template[0] + ".png")) {
                StubServer.send(exchange, 200, "image/png", thumb((double[][]) template[2]));
                return;
            } else if (path.equals("/collage/zip/" + template[0] + ".zip")) {
                zipRequests++;
                StubServer.send(exchange, 200, "application/zip", zip(template));
                return;
            }
        }
        StubServer.send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
    }

    private static byte[] zip(Object[] template) throws IOException {
        StringBuilder json = new StringBuilder("{\"aspect\":1.0,\"funny\":" + template[1] + ",\"cells\":[");
        double[][] cells = (double[][]) template[2];
        for (int i = 0; i < cells.length; i++) {
            json.append(i > 0 ? "," : "").append("[").append(cells[i][0]).append(",").append(cells[i][1])
                    .append(",").append(cells[i][2]).append(",").append(cells[i][3]).append("]");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("template.json"));
        zip.write(json.append("]}").toString().getBytes("UTF-8"));
        zip.putNextEntry(new ZipEntry("thumb.png"));
        zip.write(thumb(cells));
        zip.close();
        return out.toByteArray();
    }

    /** The cells as coloured blocks on white. */
    private static byte[] thumb(double[][] cells) throws IOException {
        int size = 48;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, size, size);
        g.setColor(new Color(30, 120, 220));
        for (double[] c : cells) {
            g.fillRect((int) (c[0] * size) + 2, (int) (c[1] * size) + 2,
                    (int) ((c[2] - c[0]) * size) - 4, (int) ((c[3] - c[1]) * size) - 4);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
