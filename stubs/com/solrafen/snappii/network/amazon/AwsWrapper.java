// Stand-in for the app's AWS access, an outside service: keeps what is put in it, in files under
// the app's private folder, and answers from them.
package com.solrafen.snappii.network.amazon;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public final class AwsWrapper {

    private static File cacheFolder;

    private AwsWrapper() {
    }

    /** Where the stand-in keeps what is put in it. */
    public static void loadCachingConfiguration(Context context) {
        cacheFolder = new File(context.getFilesDir(), "aws");
    }

    /** Adds a tracked point of a session to a (DynamoDB) table. */
    public static void putPoint(String tableName, String sessionId, double latitude, double longitude)
            throws IOException {
        File file = new File(new File(cacheFolder, tableName), sessionId);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), (latitude + "," + longitude + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** The points of a session in the order they were put, each {latitude, longitude}. */
    public static List<double[]> getPoints(String tableName, String sessionId) throws IOException {
        File file = new File(new File(cacheFolder, tableName), sessionId);
        List<double[]> points = new ArrayList<>();
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] parts = line.split(",");
                points.add(new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])});
            }
        }
        return points;
    }
}
