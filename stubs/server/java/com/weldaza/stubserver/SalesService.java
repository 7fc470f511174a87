/* Stand-in for the studio's servers (test code): the catalog, carts and checkout of the sales service. */
package com.weldaza.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The sales service's calls below payments/sites/{siteId}/, for the signed-in client:
 * <ul>
 * <li>catalog: POST catalogfeeds {filter} (an OData $filter over ItemType, HasContract,
 * ServiceCategoryId, UsedAtLocationId), POST catalogfeeds/classes {classId, type}, POST
 * catalogfeeds/appointments {sessionTypeId, ...}, GET catalogfeeds/{id}?skip&amp;take, and GET
 * catalog?$filter&amp;skip&amp;take. Items are the studio's services (category = program) but
 * those sold only in a package; packages come from the sales data, with their services as the
 * cart's items.</li>
 * <li>cart: GET cart, POST cart/abandon, POST cart/items {catalogItemId}, POST cart/scheduleitems
 * {scheduleId} (the class the purchase books), POST cart/packages {catalogPackage}, PUT
 * cart/packages/{id} (the contract's signature and autopay method), POST cart/discounts {code}, DELETE
 * cart/discounts/{id}, POST/PUT/DELETE cart/payments[/{id}], POST cart/checkout.</li>
 * <li>payments: GET paymentmethods (stored cards and account credit), GET paymentmethods/{type},
 * GET paymentconfiguration (the accepted card brands), GET giftcards/{number}.</li>
 * </ul>
 * Totals: the subtotal of the lines, less a promo code's percentage of each line of its programs,
 * plus tax at the data's rate on the rest, each rounded to the cent (half even). Checkout needs
 * payments that add up to the total, within each method's balance, with cards that are the
 * client's own, accepted and not expired, and a signed contract with an autopay card; it then takes the
 * gift card and account balances, gives the client a pricing option for each service bought (see
 * ScheduleData), books the classes in the cart on them, records each line of the sale at its price
 * less its discount and finalizes the cart. Errors are 4xx with [{code, message}]. No money moves.
 */
final class SalesService extends ServiceBase implements StudioServer.Service {

    private final StoredCards storedCards;
    /** The current cart of each client (by user id and site). */
    private final Map<String, SalesCart> carts = new HashMap<>();
    private final Map<String, List<JsonObject>> feeds = new HashMap<>();

    SalesService(StudioState state, StoredCards storedCards) {
        super(state);
        this.storedCards = storedCards;
    }

    /** A cart line: a service, a booked class, or a package. */
    private static final class Line {
        long id;
        StudioData.Service service;
        StudioData.ClassEntry bookedClass;
        StudioData.SalePackage salePackage;
        JsonObject contractPaymentMethod;
        /** Whether the client signed the package's contract. */
        boolean signed;
    }

    private static final class Payment {
        long id;
        JsonObject method;
        BigDecimal amount = BigDecimal.ZERO;
    }

    private static final class SalesCart {
        long id;
        String state = "Active";
        final List<Line> lines = new ArrayList<>();
        StudioData.PromoCode promo;
        long promoId;
        final Map<Long, Payment> payments = new LinkedHashMap<>();
    }

    @Override
    public Object serve(Call call) {
        StudioData.Account account = user(call);
        if (!"sites".equals(call.segment(0)) || call.segments.length < 3) {
            throw error(404, "NotFound", "No such sales call.");
        }
        StudioData.Gym gym = state.gymBySite(Call.parseId(call.segment(1)));
        if (gym == null) {
            throw error(404, "NotFound", "There is no site " + call.segment(1) + ".");
        }
        String first = call.segment(2);
        switch (first) {
            case "catalogfeeds":
                return catalogFeeds(call, gym);
            case "catalog":
                if (call.is("GET", 3)) {
                    return page(null, catalog(gym, filterOf(call.query.get("$filter"))),
                            call.intQuery("skip", 0), call.intQuery("take", 50));
                }
                break;
            case "cart":
                return cartCall(call, gym, account);
            case "paymentmethods":
                if (call.is("GET", 3)) {
                    return paymentMethods(account);
                }
                if (call.is("GET", 4)) {
                    for (JsonElement method : paymentMethods(account)) {
                        if (call.segment(3).equalsIgnoreCase(Json.string(method.getAsJsonObject(), "type"))) {
                            return method;
                        }
                    }
                    throw error(404, "NotFound", "The client has no " + call.segment(3) + " method.");
                }
                break;
            case "paymentconfiguration":
                if (call.is("GET", 3)) {
                    JsonObject rules = new JsonObject();
                    rules.add("creditCardTypesAccepted", Json.tree(gym.studio.creditCardTypesAccepted));
                    rules.addProperty("exchangeCardsAccepted", gym.studio.exchangeCardsAccepted);
                    JsonObject out = new JsonObject();
                    out.add("creditCardRules", rules);
                    return out;
                }
                break;
            case "giftcards":
                if (call.is("GET", 4)) {
                    StudioData.GiftCard card = giftCard(call.segment(3));
                    if (card == null) {
                        throw error(404, "NotFound", "There is no gift card " + call.segment(3) + ".");
                    }
                    return giftCardMethod(card);
                }
                break;
            default:
                break;
        }
        throw error(404, "NotFound", "No such sales call: " + call.method + " " + call.path);
    }

    // ---- catalog -----------------------------------------------------------------------------

    private Object catalogFeeds(Call call, StudioData.Gym gym) {
        JsonObject body = call.method.equals("POST") ? call.json() : null;
        List<JsonObject> entries;
        if (call.is("POST", 3)) {
            entries = catalog(gym, filterOf(Json.string(body, "filter")));
        } else if (call.is("POST", 4) && "classes".equals(call.segment(3))) {
            entries = new ArrayList<>();
            StudioData.ClassEntry entry = classEntry(Json.string(body, "classId"));
            StudioData.ClassType type = entry == null ? null : state.classType(entry.classTypeId);
            if (type != null) {
                entries = programItems(type.programId);
            }
        } else if (call.is("POST", 4) && "appointments".equals(call.segment(3))) {
            entries = new ArrayList<>();
            String sessionTypeId = Json.string(body, "sessionTypeId");
            for (StudioData.AppointmentType type : state.getData().appointmentTypes) {
                if (String.valueOf(type.id).equals(sessionTypeId)) {
                    entries = programItems(type.programId);
                }
            }
        } else if (call.is("GET", 4)) {
            List<JsonObject> feed = feeds.get(call.segment(3));
            if (feed == null) {
                throw error(404, "NotFound", "The catalog feed has expired.");
            }
            return page(call.segment(3), feed, call.intQuery("skip", 0), call.intQuery("take", 50));
        } else {
            throw error(404, "NotFound", "No such catalog call.");
        }
        String id = "feed-" + state.newId();
        feeds.put(id, entries);
        JsonObject reference = new JsonObject();
        reference.addProperty("catalogFeedId", id);
        reference.addProperty("expiresIn", 600);
        return reference;
    }

    private static JsonObject page(String feedId, List<JsonObject> entries, int skip, int take) {
        JsonArray items = new JsonArray();
        for (int i = Math.max(skip, 0); i < entries.size() && i < skip + take; i++) {
            items.add(entries.get(i));
        }
        JsonObject out = new JsonObject();
        if (feedId != null) {
            out.addProperty("catalogFeedId", feedId);
        }
        out.addProperty("status", "Ready");
        out.addProperty("count", entries.size());
        out.addProperty("skip", skip);
        out.add("items", items);
        return out;
    }

    /** Every service and package of the studio that passes the filter, as catalog entries. */
    private List<JsonObject> catalog(StudioData.Gym gym, ODataFilter filter) {
        List<JsonObject> out = new ArrayList<>();
        // Everything the studio sells can be used at each of its locations.
        java.util.Set<Long> locationIds = new java.util.HashSet<>();
        for (StudioData.Location location : state.locations(gym.siteId)) {
            locationIds.add((long) location.id);
        }
        for (StudioData.Service service : soldAlone()) {
            Map<String, Object> fields = new HashMap<>();
            fields.put("ItemType", "Item");
            fields.put("HasContract", false);
            fields.put("ServiceCategoryId", (long) service.programId);
            fields.put("UsedAtLocationId", locationIds);
            if (filter.matches(fields)) {
                out.add(itemEntry(service));
            }
        }
        for (StudioData.SalePackage salePackage : state.getData().sales.packages) {
            Map<String, Object> fields = new HashMap<>();
            fields.put("ItemType", "Package");
            fields.put("HasContract", salePackage.contractTermsHtml != null);
            fields.put("ServiceCategoryId", (long) salePackage.programId);
            fields.put("UsedAtLocationId", locationIds);
            if (filter.matches(fields)) {
                out.add(packageEntry(salePackage));
            }
        }
        return out;
    }

    private List<JsonObject> programItems(int programId) {
        List<JsonObject> out = new ArrayList<>();
        for (StudioData.Service service : soldAlone()) {
            if (service.programId == programId) {
                out.add(itemEntry(service));
            }
        }
        return out;
    }

    /** The services sold on their own, not only in a package. */
    private List<StudioData.Service> soldAlone() {
        List<StudioData.Service> out = new ArrayList<>(state.getData().services);
        for (StudioData.SalePackage salePackage : state.getData().sales.packages) {
            out.removeAll(servicesOf(salePackage));
        }
        return out;
    }

    private List<StudioData.Service> servicesOf(StudioData.SalePackage salePackage) {
        List<StudioData.Service> out = new ArrayList<>();
        for (int id : salePackage.serviceIds) {
            out.add(service(String.valueOf(id)));
        }
        return out;
    }

    private StudioData.ClassEntry classEntry(String id) {
        for (StudioData.ClassEntry entry : state.getData().classes) {
            if (String.valueOf(entry.id).equals(id)) {
                return entry;
            }
        }
        return null;
    }

    private static JsonObject itemEntry(StudioData.Service service) {
        JsonObject entry = new JsonObject();
        entry.add("item", catalogItem(service));
        return entry;
    }

    private static JsonObject packageEntry(StudioData.SalePackage salePackage) {
        JsonObject entry = new JsonObject();
        entry.add("catalogPackage", catalogPackage(salePackage));
        return entry;
    }

    /** sales.model.pos.catalog.CatalogItem. */
    private static JsonObject catalogItem(StudioData.Service service) {
        JsonObject item = new JsonObject();
        item.addProperty("id", service.id);
        item.addProperty("name", service.name);
        item.addProperty("salePrice", new BigDecimal(service.price));
        item.addProperty("deal", service.deal);
        item.addProperty("seriesType", service.seriesType);
        item.addProperty("programType", service.programType);
        item.addProperty("sessionCount", service.count);
        item.addProperty("autoPayItem", service.autoPayItem);
        return item;
    }

    /** sales.model.pos.packages.CatalogPackage. */
    private static JsonObject catalogPackage(StudioData.SalePackage salePackage) {
        JsonObject pricing = new JsonObject();
        pricing.addProperty("retailPrice", new BigDecimal(salePackage.retailPrice));
        pricing.addProperty("discountPrice", new BigDecimal(salePackage.discountPrice));
        if (salePackage.autopayPrice != null) {
            pricing.addProperty("autopayPrice", new BigDecimal(salePackage.autopayPrice));
        }
        JsonObject out = new JsonObject();
        out.addProperty("id", salePackage.id);
        out.addProperty("name", salePackage.name);
        out.add("pricing", pricing);
        if (salePackage.contractTermsHtml != null) {
            JsonObject contract = new JsonObject();
            contract.addProperty("contractTextHtml", salePackage.contractTermsHtml);
            contract.addProperty("proratePayNow", salePackage.proratePayNow);
            out.add("contractTemplate", contract);
        }
        return out;
    }

    // ---- cart --------------------------------------------------------------------------------

    private SalesCart cart(StudioData.Gym gym, StudioData.Account account) {
        String key = account.userId + "@" + gym.siteId;
        SalesCart cart = carts.get(key);
        if (cart == null) {
            cart = new SalesCart();
            cart.id = state.newId();
            carts.put(key, cart);
        }
        return cart;
    }

    /** The cart items can be added to: a finalized or abandoned cart gives way to a new one. */
    private SalesCart openCart(StudioData.Gym gym, StudioData.Account account) {
        SalesCart cart = cart(gym, account);
        if (!"Active".equals(cart.state)) {
            carts.remove(account.userId + "@" + gym.siteId);
            cart = cart(gym, account);
        }
        return cart;
    }

    private Object cartCall(Call call, StudioData.Gym gym, StudioData.Account account) {
        if (call.is("GET", 3)) {
            return cartJson(cart(gym, account), gym);
        }
        String action = call.segment(3);
        if ("abandon".equals(action) && call.is("POST", 4)) {
            SalesCart cart = cart(gym, account);
            if ("Active".equals(cart.state)) {
                cart.state = "Abandoned";
            }
            carts.remove(account.userId + "@" + gym.siteId);
            JsonObject out = new JsonObject();
            out.addProperty("statusCode", 200);
            out.addProperty("message", "The cart was abandoned.");
            return out;
        }
        SalesCart cart = openCart(gym, account);
        JsonObject body = call.method.equals("DELETE") ? null : call.json();
        if ("items".equals(action) && call.is("POST", 4)) {
            StudioData.Service service = service(Json.string(body, "catalogItemId"));
            if (service == null) {
                throw error(404, "NotFound", "There is no such catalog item.");
            }
            Line line = new Line();
            line.id = state.newId();
            line.service = service;
            cart.lines.add(line);
            return lineJson(line);
        }
        if ("scheduleitems".equals(action) && call.is("POST", 4)) {
            StudioData.ClassEntry entry = classEntry(Json.string(body, "scheduleId"));
            if (entry == null) {
                throw error(404, "NotFound", "There is no such class.");
            }
            Line line = new Line();
            line.id = state.newId();
            line.bookedClass = entry;
            cart.lines.add(line);
            return lineJson(line);
        }
        if ("packages".equals(action) && call.is("POST", 4)) {
            JsonObject sent = body.getAsJsonObject("catalogPackage");
            StudioData.SalePackage salePackage = sent == null ? null : salePackage(Json.string(sent, "id"));
            if (salePackage == null) {
                throw error(404, "NotFound", "There is no such package.");
            }
            Line line = new Line();
            line.id = state.newId();
            line.salePackage = salePackage;
            cart.lines.add(line);
            return packageJson(line);
        }
        if ("packages".equals(action) && call.is("PUT", 5)) {
            Line line = line(cart, call.segment(4));
            if (line.salePackage == null) {
                throw error(404, "NotFound", "There is no such package in the cart.");
            }
            JsonElement method = body.get("contractPaymentMethod");
            line.contractPaymentMethod = method != null && method.isJsonObject() ? method.getAsJsonObject() : null;
            // A signature is sent once; later saves of the package keep it.
            String signature = Json.string(body, "signature");
            if (signature != null && !signature.isEmpty()) {
                line.signed = true;
                // the signed contract is kept with the client's files
                state.uploads.add(UploadedFile.fromBase64(gym.siteId, account.clientId, "contract_" + line.id + ".jpg",
                        signature));
            }
            return packageJson(line);
        }
        if ("discounts".equals(action) && call.is("POST", 4)) {
            return applyPromo(cart, Json.string(body, "code"));
        }
        if ("discounts".equals(action) && call.is("DELETE", 5)) {
            if (cart.promo == null || !String.valueOf(cart.promoId).equals(call.segment(4))) {
                throw error(404, "NotFound", "There is no such discount in the cart.");
            }
            cart.promo = null;
            return Reply.empty();
        }
        if ("payments".equals(action) && call.is("POST", 4)) {
            Payment payment = new Payment();
            payment.id = state.newId();
            payment.method = ownMethod(account, body);
            cart.payments.put(payment.id, payment);
            return paymentJson(payment);
        }
        if ("payments".equals(action) && call.is("PUT", 5)) {
            Payment payment = payment(cart, call.segment(4));
            JsonObject consumption = body.getAsJsonObject("consumption");
            String amount = consumption == null ? null : Json.string(consumption, "amount");
            BigDecimal value = amount == null ? BigDecimal.ZERO : new BigDecimal(amount);
            if (value.signum() < 0) {
                throw error(400, "InvalidAmount", "A payment cannot be negative.");
            }
            payment.amount = value;
            return paymentJson(payment);
        }
        if ("payments".equals(action) && call.is("DELETE", 5)) {
            cart.payments.remove(payment(cart, call.segment(4)).id);
            return Reply.empty();
        }
        if ("checkout".equals(action) && call.is("POST", 4)) {
            return checkout(cart, gym, account);
        }
        throw error(404, "NotFound", "No such cart call.");
    }

    private Object applyPromo(SalesCart cart, String code) {
        StudioData.PromoCode promo = null;
        for (StudioData.PromoCode candidate : state.getData().sales.promoCodes) {
            if (candidate.code.equalsIgnoreCase(code == null ? "" : code.trim())) {
                promo = candidate;
            }
        }
        if (promo == null) {
            throw error(404, "NotFound", "There is no promo code " + code + ".");
        }
        if (discountOf(cart, promo).signum() == 0) {
            throw error(400, "CartInvalidDiscounts", "The promo code does not apply to the cart.");
        }
        cart.promo = promo;
        cart.promoId = state.newId();
        return discountJson(cart);
    }

    /** The payment method as the client may use it: a card of theirs, a gift card, their credit. */
    private JsonObject ownMethod(StudioData.Account account, JsonObject sent) {
        String type = Json.string(sent, "type");
        if ("CreditCard".equalsIgnoreCase(type)) {
            String token = Json.string(sent, "token");
            for (StudioData.Card card : account.cards) {
                if (StoredCards.token(card).equals(token)) {
                    return StoredCards.paymentMethod(card);
                }
            }
            StudioData.Card temporary = token == null ? null : storedCards.temporaryCard(token);
            if (temporary != null) {
                return StoredCards.paymentMethod(temporary);
            }
            throw error(400, "InvalidPaymentMethod", "The card is not one of the client's.");
        }
        if ("GiftCard".equalsIgnoreCase(type)) {
            StudioData.GiftCard card = giftCard(Json.string(sent, "externalId"));
            if (card == null) {
                throw error(400, "InvalidPaymentMethod", "There is no such gift card.");
            }
            return giftCardMethod(card);
        }
        if ("Account".equalsIgnoreCase(type)) {
            return accountMethod(account);
        }
        throw error(400, "InvalidPaymentMethod", "The payment method is not known.");
    }

    private Object checkout(SalesCart cart, StudioData.Gym gym, StudioData.Account account) {
        if (cart.lines.isEmpty()) {
            throw error(400, "CartEmpty", "The cart is empty.");
        }
        BigDecimal total = total(cart);
        BigDecimal paid = BigDecimal.ZERO;
        for (Payment payment : cart.payments.values()) {
            String type = Json.string(payment.method, "type");
            if ("CreditCard".equals(type)) {
                refuseCard(gym, payment.method);
            } else {
                BigDecimal balance = balanceOf(account, payment.method);
                if (balance.compareTo(payment.amount) < 0) {
                    throw error(400, "InsufficientBalance", "A payment is more than its method's balance.");
                }
            }
            paid = paid.add(payment.amount);
        }
        if (paid.compareTo(total) != 0) {
            throw error(400, "CartPaymentsMismatch", "The payments (" + paid + ") do not match the total ("
                    + total + ").");
        }
        for (Line line : cart.lines) {
            if (line.salePackage != null && line.salePackage.contractTermsHtml != null) {
                if (!line.signed) {
                    throw error(400, "ContractNotSigned", "The contract has not been signed.");
                }
                if (line.contractPaymentMethod == null) {
                    throw error(400, "ContractPaymentMethodRequired", "A contract needs a card for its autopay.");
                }
                refuseCard(gym, ownMethod(account, line.contractPaymentMethod));
            }
        }

        // Take the balances, give the pricing options, book the classes, record the sale.
        StringBuilder paidWith = new StringBuilder();
        for (Payment payment : cart.payments.values()) {
            if (payment.amount.signum() == 0) {
                continue;
            }
            String type = Json.string(payment.method, "type");
            if ("GiftCard".equals(type)) {
                StudioData.GiftCard card = giftCard(Json.string(payment.method, "externalId"));
                card.balance = new BigDecimal(card.balance).subtract(payment.amount).toPlainString();
                append(paidWith, "Gift card " + card.number);
            } else if ("Account".equals(type)) {
                account.accountBalance = new BigDecimal(account.accountBalance).subtract(payment.amount).toPlainString();
                append(paidWith, "Account credit");
            } else {
                append(paidWith, Json.string(payment.method, "cardType") + " "
                        + Json.string(payment.method, "cardLastFour"));
            }
        }
        long saleId = state.newId();
        String date = Json.format(new Date());
        for (Line line : cart.lines) {
            if (line.service != null) {
                givePricingOption(account, line.service);
            } else if (line.salePackage != null) {
                servicesOf(line.salePackage).forEach(service -> givePricingOption(account, service));
            }
        }
        for (Line line : cart.lines) {
            if (line.bookedClass != null) {
                // the class takes a session of the pricing option bought with it
                if (ScheduleActions.covers(state, account, line.bookedClass)) {
                    ScheduleActions.book(state, account, line.bookedClass);
                } else {
                    ScheduleActions.addVisit(state, account, line.bookedClass);
                }
                continue;
            }
            StudioData.Sale sale = new StudioData.Sale();
            sale.id = state.newId();
            sale.saleId = saleId;
            sale.clientId = account.clientId;
            sale.siteId = gym.siteId;
            sale.date = date;
            sale.description = line.service != null ? line.service.name : line.salePackage.name;
            sale.amount = linePrice(line).subtract(lineDiscount(line, cart.promo)).toPlainString();
            sale.payments = paidWith.toString();
            state.getData().sales.records.add(sale);
        }
        cart.state = "Finalized";
        JsonObject out = new JsonObject();
        out.addProperty("statusCode", 202);
        out.addProperty("message", "The order is being processed.");
        return out;
    }

    /**
     * The pricing option a service bought gives the client: its program's sessions from today,
     * until its expiry where it has one.
     */
    private void givePricingOption(StudioData.Account account, StudioData.Service service) {
        ScheduleData.PricingOption option = new ScheduleData.PricingOption();
        option.id = state.newId();
        option.clientId = account.clientId;
        option.programId = service.programId;
        option.name = service.name;
        option.count = service.count;
        option.remaining = service.count;
        option.seriesType = service.seriesType;
        option.activeDayOffset = state.today();
        option.expirationDayOffset = service.expirationDays == null ? null : state.today() + service.expirationDays;
        state.getData().schedule.pricingOptions.add(option);
    }

    private static void append(StringBuilder out, String text) {
        out.append(out.length() == 0 ? "" : ", ").append(text);
    }

    /** Refuses a card payment that is not an accepted, unexpired card. */
    private static void refuseCard(StudioData.Gym gym, JsonObject method) {
        String brand = Json.string(method, "cardType");
        boolean accepted = false;
        for (String name : gym.studio.creditCardTypesAccepted) {
            accepted |= name.equalsIgnoreCase(brand);
        }
        if (!accepted) {
            throw error(400, "CardTypeNotAccepted", "The studio does not accept this type of card.");
        }
        int month = Integer.parseInt(Json.string(method, "expirationMonth"));
        int year = Integer.parseInt(Json.string(method, "expirationYear"));
        if (StoredCards.isExpired(month, year)) {
            throw error(400, "CardExpired", "The card has expired.");
        }
    }

    private BigDecimal balanceOf(StudioData.Account account, JsonObject method) {
        if ("GiftCard".equals(Json.string(method, "type"))) {
            StudioData.GiftCard card = giftCard(Json.string(method, "externalId"));
            return card == null ? BigDecimal.ZERO : new BigDecimal(card.balance);
        }
        if ("Account".equals(Json.string(method, "type"))) {
            return new BigDecimal(account.accountBalance);
        }
        throw error(400, "InvalidPaymentMethod", "The payment method is not known.");
    }

    // ---- totals ------------------------------------------------------------------------------

    private static BigDecimal linePrice(Line line) {
        if (line.service != null) {
            return new BigDecimal(line.service.price);
        }
        if (line.salePackage != null) {
            return new BigDecimal(line.salePackage.autopayPrice != null ? line.salePackage.autopayPrice
                    : line.salePackage.discountPrice);
        }
        return BigDecimal.ZERO;
    }

    private static int programOf(Line line) {
        return line.service != null ? line.service.programId : line.salePackage != null ? line.salePackage.programId : 0;
    }

    private static BigDecimal subTotal(SalesCart cart) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Line line : cart.lines) {
            sum = sum.add(linePrice(line));
        }
        return sum;
    }

    private static BigDecimal discountOf(SalesCart cart, StudioData.PromoCode promo) {
        BigDecimal discount = BigDecimal.ZERO;
        for (Line line : cart.lines) {
            discount = discount.add(lineDiscount(line, promo));
        }
        return discount;
    }

    /** The promo code's percentage of the line, for a line of one of its programs. */
    private static BigDecimal lineDiscount(Line line, StudioData.PromoCode promo) {
        if (promo == null || !promo.programIds.contains(programOf(line))) {
            return BigDecimal.ZERO;
        }
        return linePrice(line).multiply(new BigDecimal(promo.percentOff)).divide(new BigDecimal(100))
                .setScale(2, RoundingMode.HALF_EVEN);
    }

    private BigDecimal tax(SalesCart cart) {
        return subTotal(cart).subtract(discountOf(cart, cart.promo))
                .multiply(new BigDecimal(state.getData().sales.taxRate)).setScale(2, RoundingMode.HALF_EVEN);
    }

    private BigDecimal total(SalesCart cart) {
        return subTotal(cart).subtract(discountOf(cart, cart.promo)).add(tax(cart));
    }

    // ---- views -------------------------------------------------------------------------------

    /** sales.model.pos.cart.Cart. */
    private JsonObject cartJson(SalesCart cart, StudioData.Gym gym) {
        JsonArray items = new JsonArray();
        JsonArray packages = new JsonArray();
        for (Line line : cart.lines) {
            if (line.salePackage != null) {
                packages.add(packageJson(line));
                // the package's services are its items, at their prices
                for (StudioData.Service service : servicesOf(line.salePackage)) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", line.id);
                    item.add("item", catalogItem(service));
                    item.addProperty("total", new BigDecimal(service.price));
                    items.add(item);
                }
            } else {
                items.add(lineJson(line));
            }
        }
        JsonArray discounts = new JsonArray();
        if (cart.promo != null) {
            discounts.add(discountJson(cart));
        }
        JsonArray payments = new JsonArray();
        for (Payment payment : cart.payments.values()) {
            payments.add(paymentJson(payment));
        }
        JsonObject out = new JsonObject();
        out.addProperty("id", cart.id);
        out.addProperty("state", cart.state);
        out.add("items", items);
        out.add("packages", packages);
        out.add("discounts", discounts);
        out.add("payments", payments);
        out.addProperty("subTotal", subTotal(cart));
        out.addProperty("discountTotal", discountOf(cart, cart.promo));
        out.addProperty("taxTotal", tax(cart));
        out.addProperty("total", total(cart));
        return out;
    }

    /** sales.model.pos.cart.CartItem. */
    private JsonObject lineJson(Line line) {
        JsonObject item;
        if (line.service != null) {
            item = catalogItem(line.service);
        } else {
            StudioData.ClassType type = state.classType(line.bookedClass.classTypeId);
            item = new JsonObject();
            item.addProperty("id", line.bookedClass.id);
            item.addProperty("name", "Booking: " + (type == null ? "class" : type.name));
            item.addProperty("salePrice", BigDecimal.ZERO);
        }
        JsonObject out = new JsonObject();
        out.addProperty("id", line.id);
        out.add("item", item);
        out.addProperty("total", linePrice(line));
        return out;
    }

    /** sales.model.pos.packages.CartPackage. */
    private static JsonObject packageJson(Line line) {
        JsonObject out = new JsonObject();
        out.addProperty("id", line.id);
        out.add("catalogPackage", catalogPackage(line.salePackage));
        out.addProperty("signed", line.signed);
        if (line.contractPaymentMethod != null) {
            out.add("contractPaymentMethod", line.contractPaymentMethod);
        }
        return out;
    }

    /** sales.model.pos.cart.CartDiscountItem of the cart's promo code. */
    private static JsonObject discountJson(SalesCart cart) {
        JsonObject catalogDiscount = new JsonObject();
        catalogDiscount.addProperty("discountType", "PromotionCode");
        catalogDiscount.addProperty("code", cart.promo.code);
        JsonObject out = new JsonObject();
        out.addProperty("id", cart.promoId);
        out.add("catalogDiscountItem", catalogDiscount);
        out.addProperty("amount", discountOf(cart, cart.promo));
        return out;
    }

    /** sales.model.payments.CartPaymentItem. */
    private static JsonObject paymentJson(Payment payment) {
        JsonObject consumption = new JsonObject();
        consumption.addProperty("amount", payment.amount);
        JsonObject out = new JsonObject();
        out.addProperty("id", payment.id);
        out.add("paymentMethod", payment.method);
        out.add("consumption", consumption);
        return out;
    }

    /** The client's stored cards and account credit, as payment methods. */
    private static JsonArray paymentMethods(StudioData.Account account) {
        JsonArray out = new JsonArray();
        for (StudioData.Card card : account.cards) {
            out.add(StoredCards.paymentMethod(card));
        }
        out.add(accountMethod(account));
        return out;
    }

    private static JsonObject accountMethod(StudioData.Account account) {
        JsonObject out = new JsonObject();
        out.addProperty("type", "Account");
        out.addProperty("balance", new BigDecimal(account.accountBalance));
        return out;
    }

    private static JsonObject giftCardMethod(StudioData.GiftCard card) {
        JsonObject template = new JsonObject();
        template.addProperty("name", "PurchasedInConsumerMode");
        template.addProperty("value", card.purchasedInConsumerMode ? "True" : "False");
        JsonArray templates = new JsonArray();
        templates.add(template);
        JsonObject out = new JsonObject();
        out.addProperty("type", "GiftCard");
        out.addProperty("externalId", card.number);
        out.addProperty("balance", new BigDecimal(card.balance));
        out.add("templates", templates);
        return out;
    }

    // ---- lookups -----------------------------------------------------------------------------

    private StudioData.Service service(String id) {
        for (StudioData.Service service : state.getData().services) {
            if (String.valueOf(service.id).equals(id)) {
                return service;
            }
        }
        return null;
    }

    private StudioData.SalePackage salePackage(String id) {
        for (StudioData.SalePackage salePackage : state.getData().sales.packages) {
            if (String.valueOf(salePackage.id).equals(id)) {
                return salePackage;
            }
        }
        return null;
    }

    private StudioData.GiftCard giftCard(String number) {
        for (StudioData.GiftCard card : state.getData().sales.giftCards) {
            if (card.number.equalsIgnoreCase(number == null ? "" : number.trim())) {
                return card;
            }
        }
        return null;
    }

    private static Line line(SalesCart cart, String id) {
        for (Line line : cart.lines) {
            if (String.valueOf(line.id).equals(id)) {
                return line;
            }
        }
        throw error(404, "NotFound", "There is no such line in the cart.");
    }

    private static Payment payment(SalesCart cart, String id) {
        for (Iterator<Payment> it = cart.payments.values().iterator(); it.hasNext(); ) {
            Payment payment = it.next();
            if (String.valueOf(payment.id).equals(id)) {
                return payment;
            }
        }
        throw error(404, "NotFound", "There is no such payment in the cart.");
    }

    static HttpError error(int status, String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        return new HttpError(status, errors);
    }

    private static ODataFilter filterOf(String text) {
        try {
            return ODataFilter.parse(text);
        } catch (IllegalArgumentException e) {
            throw error(400, "InvalidFilter", e.getMessage());
        }
    }
}
