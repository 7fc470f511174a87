/* Stand-in for the studio's servers (test code): the cards stored on a client. */
package com.weldaza.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cards stored on a client, as the sales service and the studio app service keep them. A card
 * is accepted only when its number passes the Luhn check, its brand is one the studio accepts and
 * it has not expired; of its number only the last four digits are kept, and no money moves.
 * <ul>
 * <li>POST payments/sites/{siteId}/creditcards (the sales service, handed over by PaymentsService):
 * a ConnectCreditCardPaymentAddRequest; the reply is the card as a payment method. A card stored
 * "temporarily" serves one checkout and is not listed.</li>
 * <li>AddOrUpdateClients with the field ClientCreditCard (the studio app service): the card on
 * file on the client's record, whose lastFour carries the whole number.</li>
 * </ul>
 * Refusals: the sales service answers 400 with [{code, message}]; the client update answers the
 * status "InvalidParameters" with the reasons in the client's messages.
 */
final class StoredCards extends ServiceBase implements StudioServer.Service {

    /** Cards stored for one checkout, by token. */
    private final Map<String, StudioData.Card> temporary = new HashMap<>();

    StoredCards(StudioState state) {
        super(state);
    }

    /** Whether the sales call is one of the stored-card calls served here. */
    boolean handles(Call call) {
        return call.is("POST", 3) && "sites".equals(call.segment(0)) && "creditcards".equals(call.segment(2));
    }

    @Override
    public Object serve(Call call) {
        StudioData.Account account = user(call);
        StudioData.Gym gym = state.gymBySite(Call.parseId(call.segment(1)));
        if (gym == null) {
            throw notFound("The site");
        }
        JsonObject body = call.json();
        String number = Json.string(body, "cardNumber");
        int month = intValue(Json.string(body, "expirationMonth"));
        int year = intValue(Json.string(body, "expirationYear"));
        boolean exchange = "true".equals(Json.string(body, "exchangeCard"));
        String refusal = refusal(gym, account, number, month, year, exchange);
        if (refusal != null) {
            JsonArray errors = new JsonArray();
            JsonObject error = new JsonObject();
            error.addProperty("code", refusal);
            error.addProperty("message", message(refusal));
            errors.add(error);
            throw new HttpError(400, errors);
        }
        StudioData.Card card = new StudioData.Card();
        card.id = state.newId();
        card.cardType = exchange ? "Exchange" : brand(number);
        card.lastFour = number.substring(number.length() - 4);
        card.expMonth = month;
        card.expYear = year;
        JsonObject billing = body.getAsJsonObject("billingInfo");
        if (billing != null) {
            card.cardHolder = Json.string(billing, "name");
        }
        if ("true".equals(Json.string(body, "temporarilyStore"))) {
            temporary.put(token(card), card);
        } else {
            account.cards.add(card);
        }
        return paymentMethod(card);
    }

    /** A card stored for one checkout, by its payment method's token; null when there is none. */
    StudioData.Card temporaryCard(String token) {
        return temporary.get(token);
    }

    // ---- the card on file of the client record ---------------------------------------------

    /**
     * Saves the card of a client update (model ClientCreditCard, lastFour holding the number) as the
     * account's card on file, in place of the one before. Returns the reasons it was refused, or an
     * empty list when it was saved.
     */
    List<String> saveCardOnFile(StudioData.Gym gym, StudioData.Account account, JsonObject sent) {
        List<String> reasons = new ArrayList<>();
        String number = Json.string(sent, "lastFour");
        int month = intValue(Json.string(sent, "expMonth"));
        int year = intValue(Json.string(sent, "expYear"));
        String refusal = refusal(gym, account, number, month, year, false);
        if (refusal != null) {
            reasons.add(message(refusal));
            return reasons;
        }
        StudioData.Card card = cardOnFile(account);
        if (card == null) {
            card = new StudioData.Card();
            card.id = state.newId();
            card.onFile = true;
            account.cards.add(card);
        }
        card.cardType = brand(number);
        card.lastFour = number.substring(number.length() - 4);
        card.expMonth = month;
        card.expYear = year;
        card.cardHolder = Json.string(sent, "cardHolder");
        card.address = Json.string(sent, "address");
        card.city = Json.string(sent, "city");
        card.state = Json.string(sent, "state");
        card.postalCode = Json.string(sent, "postalCode");
        return reasons;
    }

    /** The account's card on file, or null. */
    static StudioData.Card cardOnFile(StudioData.Account account) {
        for (StudioData.Card card : account.cards) {
            if (card.onFile) {
                return card;
            }
        }
        return null;
    }

    /** model.ClientCreditCard of the account's card on file, or null without one. */
    static JsonObject clientCreditCard(StudioData.Account account) {
        StudioData.Card card = cardOnFile(account);
        if (card == null) {
            return null;
        }
        JsonObject out = new JsonObject();
        out.addProperty("cardType", card.cardType);
        out.addProperty("lastFour", card.lastFour);
        out.addProperty("expMonth", String.format(java.util.Locale.US, "%02d", card.expMonth));
        out.addProperty("expYear", String.valueOf(card.expYear));
        out.addProperty("cardHolder", card.cardHolder);
        out.addProperty("address", card.address);
        out.addProperty("city", card.city);
        out.addProperty("state", card.state);
        out.addProperty("postalCode", card.postalCode);
        return out;
    }

    // ---- views -------------------------------------------------------------------------------

    /** The payment method's token of a stored card. */
    static String token(StudioData.Card card) {
        return "card-" + card.id;
    }

    /**
     * sales.model.payments.PaymentMethod of a stored card; the card on file carries the template
     * SubscriberCard = True.
     */
    static JsonObject paymentMethod(StudioData.Card card) {
        JsonObject out = new JsonObject();
        out.addProperty("type", "CreditCard");
        out.addProperty("token", token(card));
        out.addProperty("cardType", card.cardType);
        out.addProperty("cardLastFour", card.lastFour);
        out.addProperty("expirationMonth", card.expMonth);
        out.addProperty("expirationYear", String.valueOf(card.expYear));
        if (card.onFile) {
            JsonArray templates = new JsonArray();
            JsonObject subscriber = new JsonObject();
            subscriber.addProperty("name", "SubscriberCard");
            subscriber.addProperty("value", "True");
            templates.add(subscriber);
            out.add("templates", templates);
        }
        return out;
    }

    // ---- the rules ---------------------------------------------------------------------------

    /** Why the card is refused (an error code), or null when it is accepted. */
    private static String refusal(StudioData.Gym gym, StudioData.Account account, String number, int month,
                                  int year, boolean exchange) {
        if (!passesLuhn(number)) {
            return "InvalidCardNumber";
        }
        if (exchange) {
            if (!number.startsWith("4036") || !account.exchangeUser || !gym.studio.exchangeCardsAccepted) {
                return "CardTypeNotAccepted";
            }
        } else if (!isAccepted(gym, brand(number))) {
            return "CardTypeNotAccepted";
        }
        if (isExpired(month, year)) {
            return "CardExpired";
        }
        return null;
    }

    private static String message(String code) {
        switch (code) {
            case "InvalidCardNumber":
                return "The card number is not valid.";
            case "CardTypeNotAccepted":
                return "The studio does not accept this type of card.";
            default:
                return "The card has expired.";
        }
    }

    /** 12 to 19 digits whose last digit is the Luhn check digit of the others. */
    static boolean passesLuhn(String number) {
        if (number == null || !number.matches("[0-9]{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = number.length() - 1, position = 0; i >= 0; i--, position++) {
            int digit = number.charAt(i) - '0';
            if (position % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** The brand of a number by its prefix and length, or null for none the studio could take. */
    static String brand(String number) {
        if (number.matches("4[0-9]{15}([0-9]{3})?")) {
            return "Visa";
        } else if (number.matches("3[47][0-9]{13}")) {
            return "AmericanExpress";
        } else if (number.matches("5[1-5][0-9]{14}")) {
            return "MasterCard";
        } else if (number.matches("6(011|5[0-9]{2})[0-9]{12}")) {
            return "Discover";
        }
        return null;
    }

    private static boolean isAccepted(StudioData.Gym gym, String brand) {
        if (brand != null) {
            for (String accepted : gym.studio.creditCardTypesAccepted) {
                if (accepted.equalsIgnoreCase(brand)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A card is good through the last day of its expiration month. */
    static boolean isExpired(int month, int year) {
        if (month < 1 || month > 12) {
            return true;
        }
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        int thisMonth = now.get(Calendar.MONTH) + 1;
        return year < thisYear || (year == thisYear && month < thisMonth);
    }

    private static int intValue(String text) {
        try {
            return text == null ? 0 : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
