/* Stand-in for the studio's servers (test code): the shape of the seed data file. */
package com.weldaza.stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The seed data of the stand-in server, as read from studio-data.json: the app's registration
 * (API user, versions, gyms), the studio site with its locations, staff, classes and services, one
 * client account, and that client's messages, visits, waitlist entries and ratings. Times of day are
 * local; days are offsets from the day the data is loaded, so the week of classes is always current.
 */
public class StudioData {

    public App app = new App();
    public Auth auth = new Auth();
    public List<Gym> gyms = new ArrayList<>();
    public List<Location> locations = new ArrayList<>();
    public List<Program> programs = new ArrayList<>();
    public List<Staff> staff = new ArrayList<>();
    public List<ClassType> classTypes = new ArrayList<>();
    public List<ClassEntry> classes = new ArrayList<>();
    public List<AppointmentType> appointmentTypes = new ArrayList<>();
    /** The appointment instructors' daily hours, and the appointments booked (see AppointmentActions). */
    public List<AppointmentActions.Availability> staffAvailability = new ArrayList<>();
    public List<AppointmentActions.Booking> appointments = new ArrayList<>();
    public List<Service> services = new ArrayList<>();
    public List<Account> accounts = new ArrayList<>();
    public List<FacebookToken> facebookTokens = new ArrayList<>();
    public List<Message> messages = new ArrayList<>();
    public List<VisitEntry> visits = new ArrayList<>();
    public List<WaitlistItem> waitlist = new ArrayList<>();
    public List<RatingEntry> ratings = new ArrayList<>();
    public List<Country> countries = new ArrayList<>();
    public Sales sales = new Sales();
    public RewardsData rewards = new RewardsData();
    public ScheduleData schedule = new ScheduleData();

    /** The app's registration with the studio app service. */
    public static class App {
        public String apiUser;
        public boolean apiUserEnabled = true;
        public List<String> deprecatedVersions = new ArrayList<>();
        public List<String> obsoleteVersions = new ArrayList<>();
        /** The gyms Init hands out for the API user: one, many or none. */
        public List<String> gymIds = new ArrayList<>();
        /** Messages per page of the notifications inbox. */
        public int messagesPageSize = 10;
    }

    /** The token service's settings. */
    public static class Auth {
        /** The Basic client credential the app must send, compared as is. */
        public String clientToken;
        public int tokenLifetimeSeconds = 3600;
    }

    public static class Gym {
        public String id;
        public int siteId;
        public String name;
        public Contact contact = new Contact();
        public Settings settings = new Settings();
        public StudioSettings studio = new StudioSettings();
        public int masterLocationId;
        /** The tabs of the app's client mode, by name. */
        public List<String> tabs = new ArrayList<>();
        public LiabilityRelease liabilityRelease = new LiabilityRelease();
        /** The client fields the studio requires, by the legacy service's names (BirthDate, State, ...). */
        public List<String> requiredClientFields = new ArrayList<>();
        /** The answers to "how did you hear about us". */
        public List<String> referralTypes = new ArrayList<>();
    }

    public static class LiabilityRelease {
        public String text;
        public boolean requireInConsumerMode;
    }

    /** A program (service category): group classes, private sessions. */
    public static class Program {
        public int id;
        public String name;
    }

    public static class Contact {
        public String phone;
    }

    /** What the studio has switched on for its app. */
    public static class Settings {
        public boolean androidEnabled = true;
        public boolean enableCreateAccount = true;
        public boolean instructorNameAvailable = true;
        public boolean hideWaitlistConfirmInfo;
        public boolean classDurationAvailable = true;
        public boolean allowMobileSignup = true;
        public boolean allowWorkshopsSignUp = true;
        public boolean allowAppointmentsSignUp = true;
        /** The workshops' sessions are listed among the classes too. */
        public boolean showWorkshopsInClassesTab;
        /** How many days of bookable appointment times the app loads at a time. */
        public Integer appointmentsDaysAhead = 7;
        public boolean enableBuyServicesTab = true;
        public boolean enableLiveEdit;
        public boolean recurringReservations;
        public boolean disableAddToCalendar;
        public boolean hideUserPhoto;
        public Integer selfCheckinAlarmMin;
        /** Clients may change their profile in the app. */
        public boolean allowEditProfile;
        /** The member card leaves out the client's contact details. */
        public boolean hideMembershipProfileInfo;
        /** The member card's barcode format, by its ZXing name ("CODE_39", "EAN_13", ...). */
        public String barcodeType;
    }

    /** The studio's own (legacy service) settings. */
    public static class StudioSettings {
        public String studioLocale = "en_US";
        public boolean useRegionCurrency;
        /** Show substitute instructors in red. */
        public boolean subsInRed;
        /** Appointments booked in the app are confirmed at once. */
        public boolean apptDirectConfirm;
        /** The studio's country, as an ISO code. */
        public String studioCountryCode;
        /** The country of the studio's location, as an ISO code (phone numbers are written as there). */
        public String locationCountryCode;
        /** Clients must have a card on file to book online (an alert asks those without one). */
        public boolean billingInfoRequired;
        /** Cancelling later than this many hours before the start is a late cancel. */
        public int lateCancelHours = 12;
        /** The card brands the studio accepts ("Visa", "MasterCard", "AmericanExpress", "Discover"). */
        public List<String> creditCardTypesAccepted = new ArrayList<>();
        /** Whether exchange cards are taken (from exchange users). */
        public boolean exchangeCardsAccepted;
    }

    public static class Location {
        public int id;
        public int siteId;
        public String name;
        public String address;
        public String city;
        public String stateProvCode;
        public String postalCode;
        public String phone;
        public String countryCode;
        public double latitude;
        public double longitude;
        public boolean exchangeApproved;
    }

    public static class Staff {
        public long id;
        public String firstName;
        public String lastName;
        public String bio;
        /** The photo's path at the server, e.g. "images/staff-101.png". */
        public String imageUrl;
        public boolean male;
        public boolean classInstructor;
        public boolean appointmentInstructor;
        public int sortOrder;
    }

    public static class ClassType {
        public int id;
        public String name;
        public String description;
        public int programId;
    }

    /** One class of the week. */
    public static class ClassEntry {
        public int id;
        public int classScheduleId;
        public int classTypeId;
        public int locationId;
        public long staffId;
        public Room room;
        public int dayOffset;
        public String start;
        public int minutes;
        public int webCapacity;
        /** Clients booked besides those of the data file's visits. */
        public int booked;
        public boolean canceled;
        /** The enrollment (workshop) the class is a session of; 0 for a class of its own. */
        public int enrollmentId;
    }

    public static class Room {
        public int id;
        public String name;
    }

    public static class AppointmentType {
        public int id;
        public String name;
        public int programId;
        public int minutes;
        public List<Long> staffIds = new ArrayList<>();
        /** The rooms a session of the type can be held in. */
        public List<Room> rooms = new ArrayList<>();
    }

    /** A pricing option the studio sells: the sessions of a program it gives, and for how long. */
    public static class Service {
        public int id;
        public String name;
        public int programId;
        /** The kind of the program: "Class", "Enrollment", "Appointment". */
        public String programType;
        public String price;
        /** Used up by a number of sessions ("Count") or good for a time ("Time"). */
        public String seriesType;
        public int count;
        /** Days it is good for from the day it is bought; null for open-ended. */
        public Integer expirationDays;
        /** Shown as a deal in the shop. */
        public boolean deal;
        /** Charged again by autopay (an item of a contract package). */
        public boolean autoPayItem;
    }

    /** A client account: the sign-in user and the studio's client record of that person. */
    public static class Account {
        public int userId;
        public String clientId;
        public List<Integer> siteIds = new ArrayList<>();
        public String username;
        public String email;
        public String password;
        public String firstName;
        public String lastName;
        public String phone;
        public String birthDate;
        public String address;
        public String city;
        public String state;
        public String postalCode;
        public String country;
        public String gender;
        public String facebookId;
        public boolean verified;
        public boolean marketingOptIn;
        public boolean exchangeUser;
        /** Whether the client has signed the studio's liability release. */
        public boolean liabilityReleased;
        public String accountBalance = "0.00";
        /**
         * A client of the studio's own (legacy) login not yet on the account service: it signs in
         * at its site only, until it is converted.
         */
        public boolean legacy;
        /** Client fields the account service does not keep (MiddleName, HomePhone, ReferredBy, ...). */
        public Map<String, String> clientFields = new HashMap<>();
        public List<Card> cards = new ArrayList<>();
    }

    /**
     * A card stored on an account; only its last four digits are kept. The card on file on the
     * client's record (the "subscriber" card) carries the holder and billing address.
     */
    public static class Card {
        public long id;
        public String cardType;
        public String lastFour;
        public int expMonth;
        public int expYear;
        public boolean onFile;
        public String cardHolder;
        public String address;
        public String city;
        public String state;
        public String postalCode;
    }

    /** A Facebook access token the stand-in accepts, and the Facebook id it belongs to. */
    public static class FacebookToken {
        public String token;
        public String facebookId;
        /** What Facebook tells about the user, for a sign-up with Facebook. */
        public String email;
        public String firstName;
        public String lastName;
    }

    /** A notification for the inbox of a user; a null device token reaches every device. */
    public static class Message {
        public int id;
        public int userId;
        public String deviceToken;
        /** The name of the studio location the message is from. */
        public String location;
        public String text;
        public int dayOffset;
        public String time;
    }

    public static class VisitEntry {
        public long id;
        public String clientId;
        public int classId;
        /** The appointment the visit is of (0 for a class visit). */
        public int appointmentId;
        public boolean signedIn;
        public boolean lateCancelled;
        /** No pricing option paid for the visit (the client owes it). */
        public boolean unpaid;
    }

    public static class WaitlistItem {
        public long id;
        public String clientId;
        public int classId;
        public int position;
        /** For position 0 (moved into the class): whether the client confirmed the spot. */
        public boolean confirmed;
    }

    public static class RatingEntry {
        public long id;
        public int userId;
        public long visitId;
        public int rating;
        public String review;
    }

    public static class Country {
        public int id;
        public String code;
        public String name;
        public List<Province> provinces = new ArrayList<>();
    }

    public static class Province {
        public int id;
        public String code;
        public String name;
    }

    /**
     * The sales service's data: the tax rate, the packages, promo codes and gift cards it knows,
     * and the sales recorded (the client's purchase history).
     */
    public static class Sales {
        /** Tax on the discounted subtotal, e.g. "0.0875". */
        public String taxRate = "0.00";
        public List<SalePackage> packages = new ArrayList<>();
        public List<PromoCode> promoCodes = new ArrayList<>();
        public List<GiftCard> giftCards = new ArrayList<>();
        public List<Sale> records = new ArrayList<>();
    }

    /**
     * A package of services sold together; one with a contract renews by autopay. Its services are
     * sold only with it.
     */
    public static class SalePackage {
        public int id;
        public String name;
        public int programId;
        public List<Integer> serviceIds = new ArrayList<>();
        public String retailPrice;
        public String discountPrice;
        /** The amount each autopay charges (contracts only); it is also what is paid today. */
        public String autopayPrice;
        /** The terms of a contract (HTML); null for a package without one. */
        public String contractTermsHtml;
        public boolean proratePayNow;
    }

    /** A promotion code: a percentage off the services of the programs it names. */
    public static class PromoCode {
        public String code;
        public String percentOff;
        public List<Integer> programIds = new ArrayList<>();
    }

    /** A gift card the studio sold: its number and what is left on it. */
    public static class GiftCard {
        public String number;
        public String balance;
        public boolean purchasedInConsumerMode = true;
    }

    /** One line of a recorded sale. */
    public static class Sale {
        public long id;
        /** The sale the line belongs to (one checkout). */
        public long saleId;
        public String clientId;
        public int siteId;
        /** When it was sold, as ISO 8601. */
        public String date;
        public String description;
        public String amount;
        /** How it was paid, e.g. "Visa 4242, Gift card GC-5000-1234". */
        public String payments;
        /** For seed data: the day of the sale, from the load day, when date is not given. */
        public Integer dayOffset;
    }
}
