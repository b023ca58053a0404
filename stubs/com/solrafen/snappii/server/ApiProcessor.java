/*
 * Part of the replacement of the app's API server (the "processor"), which can't be had here:
 * the commands. It keeps in memory what it is sent (users with salted password hashes and reset tokens, OAuth
 * grants, read offers, purchases, community questions and responses, push registrations, data-source rows) and
 * answers from that. From its data folder it reads each app's definition,
 * config/<appDbId>.json (published, branch 2) or config/<appDbId>-<branch>.json, and what the
 * app's owner set, apps/<appDbId>.json: {"disabled": true, "trialEnds": "2021-01-31",
 * "disabledUsers": ["e-mail"], "offers": [{"id": 1, "text": "", "image": "", "url": ""}],
 * "questions": [{"user": "", "text": "", "responses": [{"user": "", "text": ""}]}], "storeVersion": "1.9"}.
 * The owner's questions are taken in once, before the app's first command.
 * Both are read again on every request. Data-source rows start from records/<appDbId>/<dataSourceId>.json.
 */
package com.solrafen.snappii.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ApiProcessor {

    /** Last path segments of the OAuth result pages (the app's oauthCallback*Url strings). */
    static final String OAUTH_SUCCESS = "oauthSuccess";
    static final String OAUTH_FAILURE = "oauthFailure";

    private static final int PUBLISHED_BRANCH = 2;
    private static final int QUESTIONS_PAGE = 20;
    private static final int DEALS_PAGE = 50;
    private static final Pattern CONFIG_FILE = Pattern.compile("(\\d+)(?:-(\\d+))?\\.json");

    private final File dataDir;
    private final String processorUrl;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();

    private final Map<Integer, User> users = new HashMap<>();
    private final Map<String, String> oauthSessions = new HashMap<>();
    private final Set<String> oauthGrants = new HashSet<>();
    private final Set<String> readDeals = new HashSet<>();
    private final List<JsonObject> purchases = new ArrayList<>();
    private final Map<Integer, Question> questions = new HashMap<>();
    private final Map<String, Map<String, String>> registrations = new HashMap<>();
    private final Map<String, List<JsonObject>> records = new HashMap<>();
    private final Set<Long> seeded = new HashSet<>();
    private int lastId;

    ApiProcessor(File dataDir, String processorUrl) {
        this.dataDir = dataDir;
        this.processorUrl = processorUrl;
    }

    /** Runs the command named by "cmd" with the files sent along (file name to bytes) and gives the answer's data. */
    synchronized JsonElement process(Map<String, String> p, Map<String, byte[]> files) throws ApiError {
        String cmd = String.valueOf(p.get("cmd"));
        switch (cmd) {
            case "userLogin":
                return login(app(p.get("appId")), required(p, "email"), required(p, "password"));
            case "customUserLogin":
                required(p, "consumerId");
                required(p, "operation");
                return login(app(p.get("appDbId")), required(p, "login"), required(p, "password"));
            case "userAdd":
                return userAdd(app(p.get("appId")), p);
            case "resetPassword":
                return resetPassword(app(p.get("appDbId")), required(p, "email"));
            case "startOAuth":
                return startOAuth(p);
            case "verifyOAuth":
                required(p, "dataSourceId");
                return gson.toJsonTree(!oauthGrants.contains(grantKey(p)));
            case "markDealAsRead":
                return markDealAsRead(app(p.get("appId")), p);
            case "sendSubscriptionInfo":
                return sendSubscriptionInfo(app(p.get("appDbId")), p);
            case "getQuestions":
                return getQuestions(app(p.get("appDbId")), number(p, "page"));
            case "addQuestion":
                return addQuestion(app(p.get("appDbId")), p);
            case "getResponses":
                return gson.toJsonTree(question(app(p.get("appDbId")), p).responses);
            case "addResponse":
                return addResponse(app(p.get("appDbId")), p);
            case "getDeals":
                return getDeals(app(p.get("appDbId")), p);
            case "getAppInfo":
                return getAppInfo(app(p.get("appDbId")), number(p, "branch"),
                        p.containsKey("userId") ? users.get(number(p, "userId")) : null);
            case "getConfig":
                return JsonParser.parseString(read(configFile(app(p.get("appDbId")), number(p, "branch"))));
            case "registerForNotification":
                return registerForNotification(app(p.get("appGUID")), p);
            case "submitForm":
                return submitForm(app(p.get("appDbId")), p, files);
            case "selectRecords":
                return gson.toJsonTree(records(app(p.get("appDbId")), number(p, "dataSourceId")));
            case "addRecord":
                return addRecord(app(p.get("appDbId")), p);
            case "removeRecord":
                return gson.toJsonTree(records(app(p.get("appDbId")), number(p, "dataSourceId"))
                        .removeIf(r -> r.get("primaryKey").getAsString().equals(p.get("primaryKey"))));
            default:
                throw new ApiError(400, ApiError.BAD_REQUEST, "Unknown command " + cmd);
        }
    }

    private JsonElement login(App app, String email, String password) throws ApiError {
        User user = findUser(app, email);
        if (user == null || !user.hash.equals(hash(user.salt, password))) {
            throw new ApiError(401, ApiError.WRONG_CREDENTIALS, "Wrong e-mail or password");
        }
        checkEnabled(app, user);
        return gson.toJsonTree(user);
    }

    private JsonElement userAdd(App app, Map<String, String> p) throws ApiError {
        String email = required(p, "email");
        String password = required(p, "password");
        String name = required(p, "userName");
        if (findUser(app, email) != null) {
            throw new ApiError(409, ApiError.USER_EXISTS, "A user with the e-mail " + email + " already exists");
        }
        User user = new User();
        user.id = users.size() + 1;
        user.appDbId = app.dbId;
        user.name = name;
        user.email = email;
        user.memberId = p.get("memberId");
        user.latitude = p.get("latitude");
        user.longitude = p.get("longitude");
        user.salt = salt();
        user.hash = hash(user.salt, password);
        users.put(user.id, user);
        return gson.toJsonTree(user);
    }

    /** Gives the user a reset token (what the mailed link would carry) in place of an e-mail. */
    private JsonElement resetPassword(App app, String email) throws ApiError {
        User user = findUser(app, email);
        if (user == null) {
            throw new ApiError(404, ApiError.NOT_FOUND, "No user with the e-mail " + email);
        }
        user.resetToken = UUID.randomUUID().toString();
        return gson.toJsonTree("A password reset link was sent to " + user.email);
    }

    private JsonElement startOAuth(Map<String, String> p) throws ApiError {
        required(p, "dataSourceId");
        String session = UUID.randomUUID().toString();
        oauthSessions.put(session, grantKey(p));
        JsonObject data = new JsonObject();
        data.addProperty("authenticationUrl", processorUrl + "oauth?session=" + session);
        User user = users.get(number(p, "userId"));
        data.add("user", user == null ? null : gson.toJsonTree(user));
        return data;
    }

    /** The data source of an OAuth session still waiting for the user, or null. */
    synchronized String oauthDataSource(String session) {
        String key = oauthSessions.get(session);
        return key == null ? null : key.substring(0, key.indexOf('|'));
    }

    /** Ends an OAuth session; gives the last path segment of the result page to go to. */
    synchronized String authorize(String session, boolean allow) {
        String key = oauthSessions.remove(session);
        if (key == null || !allow) {
            return OAUTH_FAILURE;
        }
        oauthGrants.add(key);
        return OAUTH_SUCCESS;
    }

    private JsonElement markDealAsRead(App app, Map<String, String> p) throws ApiError {
        User user = user(app, p);
        int dealId = number(p, "dealId");
        for (JsonElement offer : app.offers()) {
            if (offer.getAsJsonObject().get("id").getAsInt() == dealId) {
                readDeals.add(user.id + "|" + dealId);
                return gson.toJsonTree("Offer " + dealId + " marked as read");
            }
        }
        throw new ApiError(404, ApiError.NOT_FOUND, "No offer " + dealId);
    }

    private JsonElement sendSubscriptionInfo(App app, Map<String, String> p) throws ApiError {
        JsonObject purchase = new JsonObject();
        purchase.addProperty("appDbId", app.dbId);
        purchase.addProperty("userId", p.get("userId"));
        purchase.addProperty("deviceId", p.get("deviceId"));
        purchase.addProperty("productType", number(p, "productType"));
        purchase.addProperty("storePurchaseId", required(p, "storePurchaseId"));
        purchase.addProperty("snappiiProductId", required(p, "snappiiProductId"));
        purchases.add(purchase);
        return purchase;
    }

    synchronized List<JsonObject> purchases(long appDbId) {
        List<JsonObject> sent = new ArrayList<>();
        for (JsonObject purchase : purchases) {
            if (purchase.get("appDbId").getAsLong() == appDbId) {
                sent.add(purchase);
            }
        }
        return sent;
    }

    private JsonElement getQuestions(App app, int page) {
        List<Question> appQuestions = new ArrayList<>();
        for (Question question : questions.values()) {
            if (question.appDbId == app.dbId) {
                appQuestions.add(question);
            }
        }
        appQuestions.sort((a, b) -> b.id - a.id);
        JsonObject data = new JsonObject();
        data.add("questions", gson.toJsonTree(page(appQuestions, page, QUESTIONS_PAGE)));
        data.addProperty("total", appQuestions.size());
        return data;
    }

    private JsonElement addQuestion(App app, Map<String, String> p) throws ApiError {
        User user = user(app, p);
        Question question = new Question();
        question.id = ++lastId;
        question.appDbId = app.dbId;
        question.user = new Author(user.name);
        question.text = required(p, "text");
        question.date = now();
        questions.put(question.id, question);
        return gson.toJsonTree(question);
    }

    private JsonElement addResponse(App app, Map<String, String> p) throws ApiError {
        Question question = question(app, p);
        Response response = new Response();
        response.user = new Author(user(app, p).name);
        response.text = required(p, "text");
        response.date = now();
        question.responses.add(response);
        question.responseTotal = question.responses.size();
        return gson.toJsonTree(response);
    }

    private JsonElement getDeals(App app, Map<String, String> p) throws ApiError {
        User user = users.get(number(p, "userId"));
        List<JsonObject> deals = new ArrayList<>();
        for (JsonElement element : app.offers()) {
            JsonObject offer = element.getAsJsonObject();
            JsonObject deal = new JsonObject();
            int id = offer.get("id").getAsInt();
            deal.addProperty("id", id);
            deal.add("notificationText", offer.get("text"));
            deal.add("notificationImage", offer.get("image"));
            deal.add("notificationURL", offer.get("url"));
            deal.addProperty("unread", user != null && user.appDbId == app.dbId && !readDeals.contains(user.id + "|" + id));
            deals.add(deal);
        }
        return gson.toJsonTree(page(deals, number(p, "page"), DEALS_PAGE));
    }

    /** The app's branches and version; the user of the stored login the app sends, if known here, must not be disabled. */
    private JsonElement getAppInfo(App app, int branch, User user) throws ApiError {
        if (user != null && user.appDbId == app.dbId) {
            checkEnabled(app, user);
        }
        Set<Integer> branches = new TreeSet<>();
        for (File file : configFiles()) {
            Matcher name = CONFIG_FILE.matcher(file.getName());
            if (name.matches() && Long.parseLong(name.group(1)) == app.dbId) {
                branches.add(name.group(2) == null ? PUBLISHED_BRANCH : Integer.parseInt(name.group(2)));
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("appDbId", app.dbId);
        data.addProperty("branch", branch);
        data.add("branches", gson.toJsonTree(branches));
        data.addProperty("version", configFile(app, branch).lastModified());
        if (app.owner.has("storeVersion")) {
            data.add("storeVersion", app.owner.get("storeVersion"));
        }
        return data;
    }

    /**
     * Stores a form submission as submissions/<appDbId>/<n>.json in the data folder, and the files
     * sent with it, which its values name, in submissions/<appDbId>/<n>/; its dataSource actions
     * write it into their data sources.
     */
    private JsonElement submitForm(App app, Map<String, String> p, Map<String, byte[]> files) throws ApiError {
        JsonObject submission = new JsonObject();
        submission.addProperty("formId", required(p, "formId"));
        submission.addProperty("userId", p.get("userId"));
        submission.addProperty("deviceId", p.get("deviceId"));
        submission.addProperty("reportType", p.get("reportType"));
        try {
            submission.add("values", JsonParser.parseString(required(p, "values")));
            submission.add("actions", JsonParser.parseString(p.getOrDefault("actions", "[]")));
        } catch (com.google.gson.JsonParseException e) {
            throw new ApiError(400, ApiError.BAD_REQUEST, "Values are no JSON");
        }
        File dir = new File(dataDir, "submissions/" + app.dbId);
        dir.mkdirs();
        int id = dir.list((folder, name) -> name.endsWith(".json")).length + 1;
        try {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                new File(dir, String.valueOf(id)).mkdirs();
                Files.write(new File(dir, id + "/" + new File(file.getKey()).getName()).toPath(), file.getValue());
            }
            java.nio.file.Files.write(new File(dir, id + ".json").toPath(),
                    gson.toJson(submission).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new ApiError(500, ApiError.BAD_REQUEST, "Can't store the submission");
        }
        for (JsonElement action : submission.getAsJsonArray("actions")) {
            JsonObject dataSourceAction = action.getAsJsonObject();
            if (dataSourceAction.has("actionType") && dataSourceAction.get("actionType").getAsString().equals("dataSource")) {
                writeRow(app, dataSourceAction.get("dataSourceId").getAsInt(), submission.getAsJsonObject("values"), p, files);
            }
        }
        return reports(app, id, submission);
    }

    /**
     * Each field that a control of the submitted form names takes that control's value (a location
     * as "latitude, longitude"; a file sent with it, as the URL of its copy in files/records/<appDbId>/).
     * The row that the values' primaryKey names gets them; without one, they make a new row, owned by
     * the sender.
     */
    private void writeRow(App app, int dataSourceId, JsonObject values, Map<String, String> p,
                          Map<String, byte[]> files) throws ApiError {
        List<JsonObject> objects = new ArrayList<>();
        objects(JsonParser.parseString(read(configFile(app, PUBLISHED_BRANCH))), objects);
        List<JsonObject> controls = new ArrayList<>();
        for (JsonObject object : objects) {
            if (object.has("controlId") && object.get("controlId").getAsString().equals(p.get("formId"))) {
                objects(object, controls);
                break;
            }
        }
        JsonObject row = new JsonObject();
        for (JsonObject control : controls) {
            JsonElement value = control.has("fieldId") && control.has("controlId")
                    ? values.get(control.get("controlId").getAsString()) : null;
            if (value == null) {
                continue;
            }
            String fieldId = control.get("fieldId").getAsString();
            if (value.isJsonPrimitive() && files.containsKey(value.getAsString())) {
                String path = "files/records/" + app.dbId + "/" + new File(value.getAsString()).getName();
                File copy = new File(dataDir, path);
                copy.getParentFile().mkdirs();
                try {
                    Files.write(copy.toPath(), files.get(value.getAsString()));
                } catch (IOException e) {
                    throw new ApiError(500, ApiError.BAD_REQUEST, "Can't store " + path);
                }
                row.addProperty(fieldId, processorUrl + path);
            } else if (value.isJsonPrimitive()) {
                row.addProperty(fieldId, value.getAsString());
            } else if (value.isJsonObject() && value.getAsJsonObject().has("latitude")) {
                row.addProperty(fieldId, value.getAsJsonObject().get("latitude").getAsString()
                        + ", " + value.getAsJsonObject().get("longitude").getAsString());
            }
        }
        String primaryKey = values.has("primaryKey") ? values.get("primaryKey").getAsString() : null;
        List<JsonObject> rows = records(app, dataSourceId);
        for (JsonObject record : rows) {
            if (record.get("primaryKey").getAsString().equals(primaryKey)) {
                JsonObject old = JsonParser.parseString(record.get("valuesJson").getAsString()).getAsJsonObject();
                row.entrySet().forEach(field -> old.add(field.getKey(), field.getValue()));
                record.addProperty("valuesJson", gson.toJson(old));
                return;
            }
        }
        rows.add(record(dataSourceId, UUID.randomUUID().toString(), owner(app, p), gson.toJson(row)));
    }

    /** Every JSON object in the element, itself first, then those inside it. */
    private static void objects(JsonElement element, List<JsonObject> result) {
        if (element.isJsonObject()) {
            result.add(element.getAsJsonObject());
            element.getAsJsonObject().entrySet().forEach(entry -> objects(entry.getValue(), result));
        } else if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(item -> objects(item, result));
        }
    }

    /**
     * Makes the reports of a stored submission in its reportType (1 Excel, 2 PDF, 3 both, other
     * none): files/reports/<appDbId>/<reportId>.xlsx or .pdf, a plain list of the submitted fields
     * and values, served under files/. Answers them as SharedReports (id, name, type, complete, URL).
     */
    private JsonArray reports(App app, int submissionId, JsonObject submission) throws ApiError {
        String formId = submission.get("formId").getAsString();
        String type = submission.get("reportType").isJsonNull() ? "" : submission.get("reportType").getAsString();
        Map<String, String> values = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> field : submission.getAsJsonObject("values").entrySet()) {
            JsonElement value = field.getValue();
            values.put(field.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        List<String> formats = new ArrayList<>();
        if (type.equals("1") || type.equals("3")) {
            formats.add("xlsx");
        }
        if (type.equals("2") || type.equals("3")) {
            formats.add("pdf");
        }
        File dir = new File(dataDir, "files/reports/" + app.dbId);
        dir.mkdirs();
        JsonArray answer = new JsonArray();
        for (String format : formats) {
            int reportId = dir.list().length + 1;
            File file = new File(dir, reportId + "." + format);
            String name = formId + " " + submissionId + "." + format;
            try {
                if (format.equals("pdf")) {
                    writePdf(file, name, values);
                } else {
                    writeExcel(file, values);
                }
            } catch (IOException e) {
                throw new ApiError(500, ApiError.BAD_REQUEST, "Can't write the report " + name);
            }
            JsonObject report = new JsonObject();
            report.addProperty("reportId", reportId);
            report.addProperty("formId", formId);
            report.addProperty("name", name);
            report.addProperty("type", format.equals("pdf") ? "PDF" : "XLS");
            report.addProperty("isComplete", true);
            report.addProperty("url", processorUrl + "files/reports/" + app.dbId + "/" + file.getName());
            answer.add(report);
        }
        return answer;
    }

    private static void writePdf(File file, String title, Map<String, String> values) throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(document, page)) {
                text.beginText();
                text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 11);
                text.setLeading(16);
                text.newLineAtOffset(50, 740);
                text.showText(title);
                for (Map.Entry<String, String> field : values.entrySet()) {
                    text.newLine();
                    // The standard font has Latin-1 alone, and a line no line break.
                    text.showText((field.getKey() + ": " + field.getValue()).replaceAll("[^\\x20-\\x7E\\xA0-\\xFF]", "?"));
                }
                text.endText();
            }
            document.save(file);
        }
    }

    private static void writeExcel(File file, Map<String, String> values) throws IOException {
        try (OutputStream out = new FileOutputStream(file); Workbook workbook = new Workbook(out, "ApiServer", "1.0")) {
            Worksheet sheet = workbook.newWorksheet("Submission");
            int row = 0;
            for (Map.Entry<String, String> field : values.entrySet()) {
                sheet.value(row, 0, field.getKey());
                sheet.value(row++, 1, field.getValue());
            }
        }
    }

    /** Stores a row sent as JSON (field id to text) under its primary key, owned by the sender. */
    private JsonElement addRecord(App app, Map<String, String> p) throws ApiError {
        int dataSourceId = number(p, "dataSourceId");
        try {
            JsonParser.parseString(required(p, "values")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(400, ApiError.BAD_REQUEST, "Values are no JSON object");
        }
        JsonObject record = record(dataSourceId, p.containsKey("primaryKey") ? p.get("primaryKey") : UUID.randomUUID().toString(),
                owner(app, p), p.get("values"));
        records(app, dataSourceId).add(record);
        return record;
    }

    /** The id of the sending user (userId) as a row's owner, if the user is one of the app's. */
    private String owner(App app, Map<String, String> p) throws ApiError {
        User user = users.get(p.containsKey("userId") ? number(p, "userId") : 0);
        return user != null && user.appDbId == app.dbId ? String.valueOf(user.id) : null;
    }

    /**
     * The rows of an app's data source, first read from the data folder's
     * records/<appDbId>/<dataSourceId>.json (an array of objects of field id to text), if any.
     */
    private List<JsonObject> records(App app, int dataSourceId) throws ApiError {
        String key = app.dbId + "|" + dataSourceId;
        if (!records.containsKey(key)) {
            List<JsonObject> rows = new ArrayList<>();
            File file = new File(dataDir, "records/" + app.dbId + "/" + dataSourceId + ".json");
            if (file.isFile()) {
                for (JsonElement row : JsonParser.parseString(read(file)).getAsJsonArray()) {
                    rows.add(record(dataSourceId, String.valueOf(rows.size() + 1), null, gson.toJson(row)));
                }
            }
            records.put(key, rows);
        }
        return records.get(key);
    }

    /** A row as the app keeps it: its values are the JSON text of an object of field id to text. */
    private static JsonObject record(int dataSourceId, String primaryKey, String ownerId, String valuesJson) {
        JsonObject record = new JsonObject();
        record.addProperty("dataSourceId", dataSourceId);
        record.addProperty("primaryKey", primaryKey);
        record.addProperty("snappiiUserId", ownerId);
        record.addProperty("valuesJson", valuesJson);
        return record;
    }

    private JsonElement registerForNotification(App app, Map<String, String> p) throws ApiError {
        required(p, "deviceId");
        required(p, "deviceToken");
        registrations.put(app.dbId + "|" + p.get("deviceId"), new HashMap<>(p));
        return gson.toJsonTree("Device registered");
    }

    synchronized Map<String, String> registration(long appDbId, String deviceId) {
        return registrations.get(appDbId + "|" + deviceId);
    }

    /**
     * The app a request names, by its appDbId or by the "appId" of its definition; refused while
     * the owner has disabled it or its trial is over.
     */
    private App app(String key) throws ApiError {
        if (key == null || key.isEmpty()) {
            throw new ApiError(400, ApiError.BAD_REQUEST, "No app given");
        }
        App app = null;
        for (File file : configFiles()) {
            Matcher name = CONFIG_FILE.matcher(file.getName());
            if (name.matches() && (name.group(1).equals(key) || key.equals(appIdOf(file)))) {
                app = new App(Long.parseLong(name.group(1)));
                break;
            }
        }
        if (app == null) {
            throw new ApiError(404, ApiError.NOT_FOUND, "No app " + key);
        }
        if (app.owner.has("disabled") && app.owner.get("disabled").getAsBoolean()) {
            throw new ApiError(403, ApiError.APP_IS_DISABLED, "The app is disabled");
        }
        if (app.owner.has("trialEnds")
                && LocalDate.now(ZoneOffset.UTC).isAfter(LocalDate.parse(app.owner.get("trialEnds").getAsString()))) {
            throw new ApiError(403, ApiError.TRIAL_IS_EXPIRED, "The app's trial period has expired");
        }
        if (seeded.add(app.dbId) && app.owner.has("questions")) {
            for (JsonElement element : app.owner.getAsJsonArray("questions")) {
                JsonObject given = element.getAsJsonObject();
                Question question = new Question();
                question.id = ++lastId;
                question.appDbId = app.dbId;
                question.user = new Author(given.get("user").getAsString());
                question.text = given.get("text").getAsString();
                question.date = now();
                for (JsonElement answer : given.has("responses") ? given.getAsJsonArray("responses") : new JsonArray()) {
                    Response response = new Response();
                    response.user = new Author(answer.getAsJsonObject().get("user").getAsString());
                    response.text = answer.getAsJsonObject().get("text").getAsString();
                    response.date = question.date;
                    question.responses.add(response);
                }
                question.responseTotal = question.responses.size();
                questions.put(question.id, question);
            }
        }
        return app;
    }

    /** The app's user the request names by "userId", who must not be disabled. */
    private User user(App app, Map<String, String> p) throws ApiError {
        User user = users.get(number(p, "userId"));
        if (user == null || user.appDbId != app.dbId) {
            throw new ApiError(401, ApiError.WRONG_CREDENTIALS, "Log in first");
        }
        checkEnabled(app, user);
        return user;
    }

    private void checkEnabled(App app, User user) throws ApiError {
        if (app.owner.has("disabledUsers")) {
            for (JsonElement email : app.owner.getAsJsonArray("disabledUsers")) {
                if (email.getAsString().equalsIgnoreCase(user.email)) {
                    throw new ApiError(403, ApiError.USER_ID_DISABLED, "The user is disabled");
                }
            }
        }
    }

    private User findUser(App app, String email) {
        for (User user : users.values()) {
            if (user.appDbId == app.dbId && user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private Question question(App app, Map<String, String> p) throws ApiError {
        Question question = questions.get(number(p, "questionId"));
        if (question == null || question.appDbId != app.dbId) {
            throw new ApiError(404, ApiError.NOT_FOUND, "No question " + p.get("questionId"));
        }
        return question;
    }

    /** The definition of the branch, else the published one. */
    private File configFile(App app, int branch) throws ApiError {
        File file = new File(dataDir, "config/" + app.dbId + "-" + branch + ".json");
        if (!file.isFile()) {
            file = new File(dataDir, "config/" + app.dbId + ".json");
        }
        if (!file.isFile()) {
            throw new ApiError(404, ApiError.NOT_FOUND, "No definition of app " + app.dbId + " for branch " + branch);
        }
        return file;
    }

    private File[] configFiles() {
        File[] files = new File(dataDir, "config").listFiles();
        return files == null ? new File[0] : files;
    }

    private String appIdOf(File configFile) throws ApiError {
        JsonElement config = JsonParser.parseString(read(configFile));
        if (config.isJsonObject() && config.getAsJsonObject().has("appId")) {
            return config.getAsJsonObject().get("appId").getAsString();
        }
        return null;
    }

    private String read(File file) throws ApiError {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ApiError(500, ApiError.NOT_FOUND, "Can't read " + file.getName());
        }
    }

    private String grantKey(Map<String, String> p) {
        return p.get("dataSourceId") + "|" + p.get("userId") + "|" + p.get("deviceId");
    }

    private static <T> List<T> page(List<T> items, int page, int size) {
        int from = Math.min(items.size(), page * size);
        return new ArrayList<>(items.subList(from, Math.min(items.size(), from + size)));
    }

    private static String required(Map<String, String> p, String name) throws ApiError {
        String value = p.get(name);
        if (value == null || value.trim().isEmpty()) {
            throw new ApiError(400, ApiError.BAD_REQUEST, "Missing " + name);
        }
        return value;
    }

    private static int number(Map<String, String> p, String name) throws ApiError {
        try {
            return Integer.parseInt(required(p, name));
        } catch (NumberFormatException e) {
            throw new ApiError(400, ApiError.BAD_REQUEST, name + " is not a number");
        }
    }

    private String salt() {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt);
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Base64.getEncoder().encodeToString(digest.digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's date form: "M/d/yyyy h:m:s a" in GMT. */
    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy h:m:s a", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }

    /** An app of the data folder with what its owner set. */
    private final class App {
        final long dbId;
        final JsonObject owner;

        App(long dbId) throws ApiError {
            this.dbId = dbId;
            File file = new File(dataDir, "apps/" + dbId + ".json");
            owner = file.isFile() ? JsonParser.parseString(read(file)).getAsJsonObject() : new JsonObject();
        }

        JsonArray offers() {
            return owner.has("offers") ? owner.getAsJsonArray("offers") : new JsonArray();
        }
    }

    /** Sent as {id, name, email, userType, memberId}; the rest stays here. */
    private static final class User {
        int id;
        String name;
        String email;
        String userType = "registered";
        String memberId;
        transient long appDbId;
        transient String latitude;
        transient String longitude;
        transient String salt;
        transient String hash;
        transient String resetToken;
    }

    private static final class Author {
        final String name;

        Author(String name) {
            this.name = name;
        }
    }

    private static final class Question {
        int id;
        Author user;
        String text;
        String date;
        int responseTotal;
        transient long appDbId;
        transient List<Response> responses = new ArrayList<>();
    }

    private static final class Response {
        Author user;
        String text;
        String date;
    }
}
