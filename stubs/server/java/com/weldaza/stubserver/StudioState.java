/* Stand-in for the studio's servers (test code): the in-memory state the services work on. */
package com.weldaza.stubserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Everything the stand-in server knows: the seed data (changed as calls are served), the tokens it
 * has issued, and a record of the calls. Tests read and change it through the public methods; all
 * of them lock the state, as the services do while serving a call.
 */
public final class StudioState {

    /** The data file, on the class path (test resources) or below the project's stubs folder. */
    public static final String DATA_FILE = "studio-data.json";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final StudioData data;
    private final LocalDate day;
    private final ZoneId zone = ZoneId.systemDefault();

    private final Map<String, IssuedToken> accessTokens = new HashMap<>();
    private final Map<String, IssuedToken> refreshTokens = new HashMap<>();
    private final Map<String, Integer> failures = new LinkedHashMap<>();
    private final Map<String, CountDownLatch> slowPaths = new HashMap<>();
    private final List<String> calls = new ArrayList<>();
    /** Mails the server has "sent", as "kind:address" (password-reset, verify-email). */
    final List<String> sentMails = new ArrayList<>();
    /** The server's own address (StudioServer.getUrl()); the data's image paths are below it. */
    String url;
    /** Files uploaded, each stored against its client. */
    final List<UploadedFile> uploads = new ArrayList<>();
    private long nextId = 100000;

    /** A token the server has handed out: its user (null for a guest) and when it expires. */
    public static final class IssuedToken {
        public final String accessToken;
        public final String refreshToken;
        public final Integer userId;
        public final String siteId;
        long expiresAt;
        boolean revoked;

        IssuedToken(String accessToken, String refreshToken, Integer userId, String siteId, long expiresAt) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.userId = userId;
            this.siteId = siteId;
            this.expiresAt = expiresAt;
        }

        public boolean isGuest() {
            return userId == null;
        }

        boolean isValid() {
            return !revoked && System.currentTimeMillis() < expiresAt;
        }
    }

    StudioState(StudioData data) {
        this.data = data;
        this.day = LocalDate.now(zone);
    }

    /** The state seeded from the data file. */
    public static StudioState load() {
        try (Reader reader = openDataFile()) {
            return new StudioState(Json.GSON.fromJson(reader, StudioData.class));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + DATA_FILE, e);
        }
    }

    private static Reader openDataFile() throws IOException {
        InputStream in = StudioState.class.getClassLoader().getResourceAsStream(DATA_FILE);
        if (in == null) {
            File file = new File("stubs/server/resources/" + DATA_FILE);
            if (!file.isFile()) {
                throw new IOException(DATA_FILE + " is neither on the class path nor in stubs/server/resources");
            }
            in = Files.newInputStream(file.toPath());
        }
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    /** The live data: tests may read it, and change it while holding the state's lock. */
    public synchronized StudioData getData() {
        return data;
    }

    /** The URL of an image path of the data (e.g. "images/staff-101.png") at this server. */
    synchronized String imageUrl(String path) {
        return path == null ? null : url + path;
    }

    // ---- the app's registration -------------------------------------------------------------

    public synchronized void setApiUserEnabled(boolean enabled) {
        data.app.apiUserEnabled = enabled;
    }

    /** Files the version under "deprecated" or "obsolete" (any other status: current). */
    public synchronized void setVersionStatus(String version, String status) {
        data.app.deprecatedVersions.remove(version);
        data.app.obsoleteVersions.remove(version);
        if ("deprecated".equals(status)) {
            data.app.deprecatedVersions.add(version);
        } else if ("obsolete".equals(status)) {
            data.app.obsoleteVersions.add(version);
        }
    }

    /** The gyms Init hands out for the API user: none, one or many of the data's gyms. */
    public synchronized void setInitGyms(String... gymIds) {
        data.app.gymIds = new ArrayList<>();
        Collections.addAll(data.app.gymIds, gymIds);
    }

    // ---- tokens ------------------------------------------------------------------------------

    /** Lifetime of the tokens issued from now on (the expires_in of the reply). */
    public synchronized void setTokenLifetimeSeconds(int seconds) {
        data.auth.tokenLifetimeSeconds = seconds;
    }

    /** Every token issued so far, access and refresh, stops working. */
    public synchronized void revokeAllTokens() {
        for (IssuedToken token : accessTokens.values()) {
            token.revoked = true;
        }
        refreshTokens.clear();
    }

    /** The issued token with this access token, if it is known and not expired. */
    public synchronized IssuedToken findToken(String accessToken) {
        IssuedToken token = accessToken == null ? null : accessTokens.get(accessToken);
        return token != null && token.isValid() ? token : null;
    }

    synchronized IssuedToken issueToken(Integer userId, String siteId) {
        String access = randomToken();
        String refresh = randomToken();
        long lifetime = data.auth.tokenLifetimeSeconds * 1000L;
        IssuedToken token = new IssuedToken(access, refresh, userId, siteId, System.currentTimeMillis() + lifetime);
        accessTokens.put(access, token);
        refreshTokens.put(refresh, token);
        return token;
    }

    /**
     * Trades a refresh token for a new token of the same user. The refresh token is used up; the
     * old access token stays good until it expires.
     */
    synchronized IssuedToken refresh(String refreshToken) {
        IssuedToken old = refreshToken == null ? null : refreshTokens.remove(refreshToken);
        if (old == null || old.revoked) {
            return null;
        }
        return issueToken(old.userId, old.siteId);
    }

    private static String randomToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // ---- accounts ----------------------------------------------------------------------------

    public synchronized StudioData.Account findAccount(String usernameOrEmail) {
        if (usernameOrEmail == null) {
            return null;
        }
        for (StudioData.Account account : data.accounts) {
            if (usernameOrEmail.equalsIgnoreCase(account.username) || usernameOrEmail.equalsIgnoreCase(account.email)) {
                return account;
            }
        }
        return null;
    }

    public synchronized StudioData.Account getAccount(int userId) {
        for (StudioData.Account account : data.accounts) {
            if (account.userId == userId) {
                return account;
            }
        }
        return null;
    }

    synchronized StudioData.Account findAccountByFacebookToken(String facebookToken) {
        for (StudioData.FacebookToken known : data.facebookTokens) {
            if (known.token.equals(facebookToken)) {
                for (StudioData.Account account : data.accounts) {
                    if (known.facebookId.equals(account.facebookId)) {
                        return account;
                    }
                }
            }
        }
        return null;
    }

    synchronized boolean isKnownFacebookToken(String facebookToken) {
        return facebookToken(facebookToken) != null;
    }

    synchronized StudioData.FacebookToken facebookToken(String facebookToken) {
        for (StudioData.FacebookToken known : data.facebookTokens) {
            if (known.token.equals(facebookToken)) {
                return known;
            }
        }
        return null;
    }

    public synchronized void setMessagesPageSize(int size) {
        data.app.messagesPageSize = size;
    }

    /** The user followed the link of the verification mail. */
    public synchronized void verifyEmail(int userId) {
        StudioData.Account account = getAccount(userId);
        if (account != null) {
            account.verified = true;
        }
    }

    /** Mails sent so far, as "kind:address" (password-reset, verify-email). */
    public synchronized List<String> getSentMails() {
        return new ArrayList<>(sentMails);
    }

    synchronized long newId() {
        return ++nextId;
    }

    // ---- the studio --------------------------------------------------------------------------

    synchronized StudioData.Gym gym(String gymId) {
        for (StudioData.Gym gym : data.gyms) {
            if (gym.id.equals(gymId)) {
                return gym;
            }
        }
        return null;
    }

    synchronized StudioData.Gym gymBySite(int siteId) {
        for (StudioData.Gym gym : data.gyms) {
            if (gym.siteId == siteId) {
                return gym;
            }
        }
        return null;
    }

    synchronized List<StudioData.Location> locations(int siteId) {
        List<StudioData.Location> out = new ArrayList<>();
        for (StudioData.Location location : data.locations) {
            if (location.siteId == siteId) {
                out.add(location);
            }
        }
        return out;
    }

    synchronized StudioData.Location location(int siteId, int locationId) {
        for (StudioData.Location location : locations(siteId)) {
            if (location.id == locationId) {
                return location;
            }
        }
        return null;
    }

    synchronized StudioData.Staff staff(long staffId) {
        for (StudioData.Staff member : data.staff) {
            if (member.id == staffId) {
                return member;
            }
        }
        return null;
    }

    synchronized StudioData.ClassType classType(int id) {
        for (StudioData.ClassType type : data.classTypes) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }

    synchronized StudioData.ClassEntry classEntry(int id) {
        for (StudioData.ClassEntry entry : data.classes) {
            if (entry.id == id) {
                return entry;
            }
        }
        return null;
    }

    /** When the class starts: the load day plus its day offset, at its local start time. */
    public synchronized Date classStart(StudioData.ClassEntry entry) {
        return at(entry.dayOffset, entry.start);
    }

    public synchronized Date classEnd(StudioData.ClassEntry entry) {
        return new Date(classStart(entry).getTime() + entry.minutes * 60000L);
    }

    /** Today, as a day offset from the load day. */
    synchronized int today() {
        return (int) (LocalDate.now(zone).toEpochDay() - day.toEpochDay());
    }

    synchronized Date at(int dayOffset, String time) {
        LocalTime localTime = time == null ? LocalTime.MIDNIGHT : LocalTime.parse(time);
        return Date.from(day.plusDays(dayOffset).atTime(localTime).atZone(zone).toInstant());
    }

    /** Booked places: the data's count plus the visits stored for the class. */
    synchronized int bookedCount(StudioData.ClassEntry entry) {
        int count = entry.booked;
        for (StudioData.VisitEntry visit : data.visits) {
            if (visit.classId == entry.id && !visit.lateCancelled) {
                count++;
            }
        }
        return count;
    }

    // ---- the client's records ----------------------------------------------------------------

    public synchronized List<StudioData.VisitEntry> getVisits(String clientId) {
        List<StudioData.VisitEntry> out = new ArrayList<>();
        for (StudioData.VisitEntry visit : data.visits) {
            if (visit.clientId.equals(clientId)) {
                out.add(visit);
            }
        }
        return out;
    }

    public synchronized List<StudioData.WaitlistItem> getWaitlist(String clientId) {
        List<StudioData.WaitlistItem> out = new ArrayList<>();
        for (StudioData.WaitlistItem item : data.waitlist) {
            if (item.clientId.equals(clientId)) {
                out.add(item);
            }
        }
        return out;
    }

    /** Files uploaded so far, oldest first. */
    public synchronized List<UploadedFile> getUploads() {
        return new ArrayList<>(uploads);
    }

    synchronized StudioData.WaitlistItem addToWaitlist(String clientId, int classId) {
        StudioData.WaitlistItem item = new StudioData.WaitlistItem();
        item.id = newId();
        item.clientId = clientId;
        item.classId = classId;
        int last = 0;
        for (StudioData.WaitlistItem other : data.waitlist) {
            if (other.classId == classId) {
                last = Math.max(last, other.position);
            }
        }
        item.position = last + 1;
        data.waitlist.add(item);
        return item;
    }

    /** Numbers the places still waiting on the class 1, 2, 3... in their order. */
    synchronized void renumberWaitlist(int classId) {
        List<StudioData.WaitlistItem> waiting = new ArrayList<>();
        for (StudioData.WaitlistItem item : data.waitlist) {
            if (item.classId == classId && item.position > 0) {
                waiting.add(item);
            }
        }
        waiting.sort((a, b) -> Integer.compare(a.position, b.position));
        for (int i = 0; i < waiting.size(); i++) {
            waiting.get(i).position = i + 1;
        }
    }

    /** A place came free: the first client waiting is booked in (waitlist position 0). */
    synchronized void promoteWaitlist(StudioData.ClassEntry entry) {
        if (bookedCount(entry) >= entry.webCapacity) {
            return;
        }
        StudioData.WaitlistItem first = null;
        for (StudioData.WaitlistItem item : data.waitlist) {
            if (item.classId == entry.id && item.position > 0 && (first == null || item.position < first.position)) {
                first = item;
            }
        }
        if (first != null) {
            StudioData.VisitEntry visit = new StudioData.VisitEntry();
            visit.id = newId();
            visit.clientId = first.clientId;
            visit.classId = entry.id;
            data.visits.add(visit);
            first.position = 0;
            first.confirmed = true;
            renumberWaitlist(entry.id);
        }
    }

    /** Ordinals of the app's VisitCancelStatus. */
    static final int NON_CANCELLABLE = 0;
    static final int CANCELLABLE = 1;
    static final int CANCELLABLE_LATE = 2;

    /** Whether the visit can still be cancelled, and whether that would be a late cancel. */
    synchronized int cancelStatus(StudioData.Gym gym, StudioData.VisitEntry visit) {
        StudioData.ClassEntry entry = classEntry(visit.classId);
        Date start = entry != null ? classStart(entry) : AppointmentActions.start(this, visit);
        long now = System.currentTimeMillis();
        if (start == null || visit.lateCancelled || start.getTime() <= now) {
            return NON_CANCELLABLE;
        }
        long window = gym.studio.lateCancelHours * 3600000L;
        return start.getTime() - now < window ? CANCELLABLE_LATE : CANCELLABLE;
    }

    public synchronized List<StudioData.Message> getMessages(int userId) {
        List<StudioData.Message> out = new ArrayList<>();
        for (StudioData.Message message : data.messages) {
            if (message.userId == userId) {
                out.add(message);
            }
        }
        return out;
    }

    synchronized StudioData.VisitEntry visit(long visitId) {
        for (StudioData.VisitEntry visit : data.visits) {
            if (visit.id == visitId) {
                return visit;
            }
        }
        return null;
    }

    public synchronized List<StudioData.RatingEntry> getRatings(int userId) {
        List<StudioData.RatingEntry> out = new ArrayList<>();
        for (StudioData.RatingEntry rating : data.ratings) {
            if (rating.userId == userId) {
                out.add(rating);
            }
        }
        return out;
    }

    // ---- calls -------------------------------------------------------------------------------

    /**
     * The next call to this path (e.g. "fma/GetLocations" or "connect/users/me") fails with the
     * status, once.
     */
    public synchronized void failNext(String path, int status) {
        failures.put(path, status);
    }

    /**
     * Calls to this path are answered only once the latch is counted down, as over a slow network.
     */
    public synchronized void slowDown(String path, CountDownLatch answer) {
        slowPaths.put(path.toLowerCase(), answer);
    }

    /** Waits, without the state's lock, until a call to a slowed path may be answered. */
    void awaitAnswer(String path) {
        CountDownLatch answer;
        synchronized (this) {
            answer = slowPaths.get(path.toLowerCase());
        }
        try {
            if (answer != null) {
                answer.await();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    synchronized Integer takeFailure(String path) {
        for (Iterator<Map.Entry<String, Integer>> it = failures.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Integer> failure = it.next();
            if (failure.getKey().equalsIgnoreCase(path)) {
                it.remove();
                return failure.getValue();
            }
        }
        return null;
    }

    synchronized void record(String call) {
        calls.add(call);
    }

    /** The calls served so far, as "METHOD path" (e.g. "POST fma/CheckUser"), oldest first. */
    public synchronized List<String> getCalls() {
        return new ArrayList<>(calls);
    }

    public synchronized void clearCalls() {
        calls.clear();
    }
}
