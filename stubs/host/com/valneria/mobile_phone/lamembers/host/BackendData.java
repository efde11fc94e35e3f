// Part of the stand-in for the app's backend server (its real service is not available here):
// what the replacement server knows and what it has stored, shared with the run and the tests.
package com.valneria.mobile_phone.lamembers.host;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Thread-safe: the server's handler threads and the test thread use it at once. */
public final class BackendData {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A member: sign-in number (uid), password, phone number and the numeric id getUserInfo answers. */
    public static final class User {
        public final String uid;
        public final String password;
        public final String telno;
        public final int userId;
        /** Handed out encrypted as "encryptedasid" by a successful sign-in. */
        public final String asid;
        public volatile boolean locked;
        public volatile boolean withdrawn;
        /** Last registrationid sent to common/push/fcmRegist. */
        public volatile String registrationId = "";
        /** Last fcm_token and mobile_type_name sent to apis/v1/fcmtoken. */
        public volatile String fcmToken = "";
        public volatile String mobileTypeName = "";

        User(String uid, String password, String telno, int userId) {
            this.uid = uid;
            this.password = password;
            this.telno = telno;
            this.userId = userId;
            this.asid = String.format("%016x", RANDOM.nextLong());
        }
    }

    public static final class Article {
        public final int id;
        public final String startDate;
        public final int keywordId;
        public final String title;
        public final String body;
        public final String mediaName;
        public final boolean isNew;
        /** Served only to a request that carries a known token. */
        public final boolean membersOnly;

        Article(int id, String startDate, int keywordId, String title, String body, String mediaName,
                boolean isNew, boolean membersOnly) {
            this.id = id;
            this.startDate = startDate;
            this.keywordId = keywordId;
            this.title = title;
            this.body = body;
            this.mediaName = mediaName;
            this.isNew = isNew;
            this.membersOnly = membersOnly;
        }
    }

    /** One charge reported to setScheduleCharging. */
    public static final class Charge {
        public final String date;
        public final String starttime;
        public final String endtime;
        public final int isPeak;
        public final int reductionEnergy;

        Charge(String date, String starttime, String endtime, int isPeak, int reductionEnergy) {
            this.date = date;
            this.starttime = starttime;
            this.endtime = endtime;
            this.isPeak = isPeak;
            this.reductionEnergy = reductionEnergy;
        }
    }

    private final Map<String, User> usersByUid = new LinkedHashMap<>();
    private final Map<String, String> uidByJwt = new HashMap<>();
    private final List<Article> articles = new ArrayList<>();
    private final Map<String, Map<String, Integer>> stepsByUid = new HashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> todaysStepsByUid = new HashMap<>();
    private final Map<String, Map<String, Charge>> chargesByUid = new LinkedHashMap<>();
    private int[] stepsThresholds = new int[0];
    private String peakStart = "17:00";
    private String peakEnd = "21:00";
    private String version = "2.1";
    private volatile boolean maintenance;

    /** A small data set: two members, articles for the keywords the widgets ask for (99 and 6). */
    public static BackendData sample() {
        BackendData data = new BackendData();
        data.addUser("100000001", "pass1234", "09012345678", 1);
        data.addUser("100000002", "word5678", "08098765432", 2);
        data.setStepsThresholds(3000, 5000, 8000);
        data.setPeak("17:00", "21:00");
        data.setVersion("2.1");
        data.addArticle(101, "2024-05-01", 99, "Morning walks", "Ten minutes a day.", "Daily Health", false, false);
        data.addArticle(102, "2024-05-03", 99, "Charging at night", "Shift the load off the peak.", "Energy Notes", true, false);
        data.addArticle(103, "2024-05-04", 99, "Members' tips", "For signed-in members.", "Members", true, true);
        data.addArticle(104, "2024-05-05", 99, "Rainy-day steps", "Stairs count too.", "Daily Health", true, false);
        data.addArticle(105, "2024-05-06", 99, "Weekend events", "What is on nearby.", "Town News", false, false);
        data.addArticle(201, "2024-05-02", 6, "Local market", "Fresh from the farm.", "Town News", false, false);
        data.addArticle(202, "2024-05-05", 6, "Library hours", "Open late on Fridays.", "Town News", true, false);
        return data;
    }

    public synchronized User addUser(String uid, String password, String telno, int userId) {
        User user = new User(uid, password, telno, userId);
        usersByUid.put(uid, user);
        return user;
    }

    public synchronized User user(String uid) {
        return usersByUid.get(uid);
    }

    /** A new token for the member, as a sign-in gives; the app sends it as "token" (its jwt). */
    public synchronized String issueJwt(String uid) {
        if (!usersByUid.containsKey(uid)) {
            throw new IllegalArgumentException("Unknown uid " + uid);
        }
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        String jwt = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        uidByJwt.put(jwt, uid);
        return jwt;
    }

    /** The member a token was issued to, or null. */
    public synchronized User userForJwt(String jwt) {
        String uid = jwt == null ? null : uidByJwt.get(jwt);
        return uid == null ? null : usersByUid.get(uid);
    }

    public synchronized void addArticle(int id, String startDate, int keywordId, String title, String body,
                                        String mediaName, boolean isNew, boolean membersOnly) {
        articles.add(new Article(id, startDate, keywordId, title, body, mediaName, isNew, membersOnly));
    }

    /** Withdraws every article of the keyword, as the editors may. */
    public synchronized void removeArticles(int keywordId) {
        articles.removeIf(article -> article.keywordId == keywordId);
    }

    public synchronized List<Article> articles() {
        return new ArrayList<>(articles);
    }

    public synchronized Article article(int id) {
        for (Article article : articles) {
            if (article.id == id) {
                return article;
            }
        }
        return null;
    }

    /** null: the answer has no thresholds key. */
    public synchronized void setStepsThresholds(int... thresholds) {
        stepsThresholds = thresholds == null ? null : thresholds.clone();
    }

    public synchronized int[] stepsThresholds() {
        return stepsThresholds == null ? null : stepsThresholds.clone();
    }

    /** The peak hours getScheduleCharging announces, "HH:mm". */
    public synchronized void setPeak(String start, String end) {
        peakStart = start;
        peakEnd = end;
    }

    public synchronized String peakStart() {
        return peakStart;
    }

    public synchronized String peakEnd() {
        return peakEnd;
    }

    /** The published app version, "major.minor", served as the version file. */
    public synchronized void setVersion(String majorMinor) {
        version = majorMinor;
    }

    public synchronized String version() {
        return version;
    }

    /** While true, the API answers 503 and the sign-in endpoints answer returncode -2. */
    public void setMaintenance(boolean maintenance) {
        this.maintenance = maintenance;
    }

    public boolean maintenance() {
        return maintenance;
    }

    synchronized void putSteps(String uid, String date, int steps) {
        stepsByUid.computeIfAbsent(uid, u -> new LinkedHashMap<>()).put(date, steps);
    }

    /** Day ("yyyy-MM-dd") to the step total posted to apis/v1/steps. */
    public synchronized Map<String, Integer> steps(String uid) {
        return new LinkedHashMap<>(stepsByUid.getOrDefault(uid, Collections.emptyMap()));
    }

    synchronized void putTodaysSteps(String uid, String date, Map<String, Object> record) {
        todaysStepsByUid.computeIfAbsent(uid, u -> new LinkedHashMap<>()).put(date, record);
    }

    /** Day to the last apis/v1/todaysSteps record (steps and the eco-walk fields as posted). */
    public synchronized Map<String, Map<String, Object>> todaysSteps(String uid) {
        return new LinkedHashMap<>(todaysStepsByUid.getOrDefault(uid, Collections.emptyMap()));
    }

    /** Stores the charge; the same date and times reported again replace the earlier report. */
    synchronized void putCharge(String uid, Charge charge) {
        chargesByUid.computeIfAbsent(uid, u -> new LinkedHashMap<>())
                .put(charge.date + " " + charge.starttime + "-" + charge.endtime, charge);
    }

    public synchronized List<Charge> charges(String uid) {
        return new ArrayList<>(chargesByUid.getOrDefault(uid, Collections.emptyMap()).values());
    }

    /** The member's reductions summed. */
    public synchronized int totalReduction(String uid) {
        int sum = 0;
        for (Charge charge : charges(uid)) {
            sum += charge.reductionEnergy;
        }
        return sum;
    }

    /** Every member's reductions summed. */
    public synchronized int allReduction() {
        int sum = 0;
        for (String uid : chargesByUid.keySet()) {
            sum += totalReduction(uid);
        }
        return sum;
    }

    /** How many members have reported at least one charge. */
    public synchronized int collaborators() {
        int count = 0;
        for (Map<String, Charge> charges : chargesByUid.values()) {
            if (!charges.isEmpty()) {
                count++;
            }
        }
        return count;
    }
}
