/*
 * Maps network model objects from com.weldaza.fma.model into the app's own domain types.
 * convertClass is the main entry point. It fills a FavoriteClass by passing the location, staff
 * and visit list to the smaller converters. It then takes a status id and label from either the
 * waitlist entry or the class state, and formats times and the date through the shared DateFormats
 * instances. parseLocale turns a language-country string into a Locale.
 */
package com.galrelor.converters;

import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.WaitlistEntry;
import com.galrelor.domain.ClassTypeObject;
import com.galrelor.domain.FavoriteClass;
import com.galrelor.domain.Location;
import com.galrelor.domain.Room;
import com.galrelor.domain.Staff;
import com.galrelor.domain.Status;
import com.galrelor.domain.Visit;

import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class DomainConverter {

	public static Visit convertVisit(com.weldaza.fma.model.Visit visit) {
		Visit result = new Visit();
		// The same source id fills both id and siteVisitId, narrowed by the int cast.
		result.setId((int)visit.getId());
		result.setSiteVisitId((int)visit.getId());
		result.setSignedIn(visit.getSignedIn());
		return result;
	}
	
	public static Staff convertStaff(com.weldaza.fma.model.Staff staff) {

        if (staff == null) return null;

		// Only a Boolean true gives "male"; both false and a null flag give "female".
		String gender = staff.getMale() != null && staff.getMale() ? "male" : "female";
        return new Staff(staff.getId(), staff.getName(), null,
                staff.getImageUrl(), staff.getBio(), null, null, gender);
    }

    /**
     * Builds a FavoriteClass. classData must be non-null and have an id and start and end times.
     * Its class state must be non-null unless there is a waitlist entry, because a switch on a
     * null enum throws NullPointerException.
     */
    public static ClassTypeObject convertClass(com.weldaza.fma.model.ClassData classData) {
        FavoriteClass result = new FavoriteClass();
        Status classStatus = new Status();

        result.setId(classData.getId());

		// set the location
		result.setLocation(convertLocation(classData.getLocation()));

		// set the staff
		if (classData.getStaff() != null) {
			result.setStaff(convertStaff(classData.getStaff()));
		}

		// use the resource as the room
		if(classData.getResource() != null) {
			// intValue() on the resource id throws NullPointerException if the resource has no id.
			result.setRoom(new Room(classData.getResource().getId().intValue(),
					classData.getResource().getName()));
		}

		// set the status
		if(classData.getWaitlistEntry() != null) {
			// A waitlist entry wins over the class state: status 13 is set whatever getClassState
			// returns, and the switch below is skipped.
			classStatus.setId(13);
			classStatus.setStatus("Client on waitlist");
			WaitlistEntry entry = classData.getWaitlistEntry();
			result.setWaitlistID(entry.getID().intValue());
			result.setWaitlistPosition(entry.getPosition());
		} else {
			switch(classData.getClassState()) {
				case AVAILABLE:
					classStatus.setId(1);
					classStatus.setStatus("Bookable");
					break;
				// Where default sits in the switch does not change matching; any state not named
				// in a case gets status 11.
				default:
					classStatus.setId(11);
					classStatus.setStatus("Online booking not available");
					break;
				case NOT_AVAILABLE:
				case CANCELED:
					classStatus.setId(9);
					classStatus.setStatus("Unavailable");
					break;
				case FULL:
					classStatus.setId(5);
					classStatus.setStatus("Class Full");
					break;
				case RESERVED:
					classStatus.setId(2);
					classStatus.setStatus("Booked");
					break;
				case HAS_WAITLIST:
					classStatus.setId(6);
					classStatus.setStatus("Can add to waitlist");
					break;
			}
		}

		result.setStatus(classStatus);

		// details about the actual class
		ClassDescription description = classData.getClassDescription();
		if(description != null) {
			result.setName(description.getName());
			result.setDescription(description.getDescription());
			result.setClassDescriptionId(description.getId());
		}

		// date time stuff
		String startTime = DateFormats.time24.format(classData.getStartDateTime());
		String endTime = DateFormats.time24.format(classData.getEndDateTime());
        String date = DateFormats.shortDatePadded.format(classData.getStartDateTime());

		result.setStartTime(startTime);
		result.setEndTime(endTime);
		result.setDate(date);

		// enrollment information
		result.setCapacity(classData.getWebCapacity() != null ? classData.getWebCapacity().intValue() : 0);
		result.setNumberRegistered(classData.getWebBooked() != null ? classData.getWebBooked().intValue() : 0);

		// visits
		result.setVisits(convertVisits(classData.getVisits()));

		result.setClassTypeId(classData.getClassScheduleId());

        return result;
    }

    public static Location convertLocation(com.weldaza.fma.model.Location location) {
    	if(location == null) return null;
    	Location result = new Location();
    	result.setId(location.getId());
    	result.setName(location.getName());
    	result.setSiteId(location.getSiteId());
    	result.setAddress(location.getAddress());
    	result.setCity(location.getCity());
    	result.setStateProvCode(location.getStateProvCode());
    	result.setPostalCode(location.getPostalCode());
    	result.setLatitude(location.getLatitude());
    	result.setLongitude(location.getLongitude());
    	return result;
    }

    /**
     * A null list gives a null array, not an empty one; otherwise the array keeps the list's size
     * and order.
     */
    public static Visit[] convertVisits(List<com.weldaza.fma.model.Visit> visits) {
    	
    	Visit[] resultVisits = null;
    	if (visits != null) {
    		resultVisits = new Visit[visits.size()];
			for (int ii = 0; ii < visits.size(); ii++) {
				resultVisits[ii] = convertVisit(visits.get(ii));
			}
		}
		return resultVisits;
	}

	/**
	 * Splits on '-' and needs at least two tokens: "en-US" gives Locale("en", "US"), "en" or an
	 * empty string throws NoSuchElementException, and a third part as in "zh-Hant-TW" is dropped,
	 * leaving language zh and country Hant.
	 */
	public static Locale parseLocale(String str) {
		if (str == null) return null;
		StringTokenizer tokenizer = new StringTokenizer(str, "-");
		String language = tokenizer.nextToken();
		String country = tokenizer.nextToken();
		return new Locale(language, country);
	}
}
