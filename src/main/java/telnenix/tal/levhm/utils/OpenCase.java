/*
 * Holds one open case record and converts it to and from JSON. The record holds patient identity,
 * belt id, start time, birth date, gender, weight, fifteen condition flags, lab and drug text
 * fields and an optional device location. Records read from server JSON go through fromJson,
 * fromResultJson or fromJsonArray, which all use the constructor taking an id and clinic id.
 * Records built on the device use the constructor taking a Location, and getJson writes them out.
 * Setters change fields one at a time with no checks, and no member synchronizes, so callers that
 * share an instance across threads must coordinate themselves.
 */
package telnenix.tal.levhm.utils;

import android.location.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain mutable holder: every value is stored exactly as given, and nothing validates formats or
 * required fields.
 */
public class OpenCase {

	/**
	 * mId and mClinicId are set only by the second constructor or by their setters; the first
	 * constructor leaves them null, and getJson never writes them.
	 */
	private String mClinicId,mId,mStartOn,mBeltId,mUserName,mUserId;
	
	/**
	 * mDate is the birth date ("birthDate" in input, "BirthDate" in output), separate from
	 * mStartOn. Lab values and drug notes stay strings, so nothing here parses or range-checks
	 * them.
	 */
	private String mGender = "Undefined",mDate = "01/01/1925",mWeight="01/01/1925",mLDL = "",mHDL = "",mTG = "",mBetaBlocker = "",mDrugs = "",mOther;
	
	/**
	 * Condition flags; each maps to an "is…" key on input and an "Is…" key in getJson output.
	 */
	private boolean aDyslipidemia,aDrug,aBetaBlocker,aDiabetes,aAlcohol,aAtrialFibrillationOrFlutter,aIschemicHeartDisease,aAcuteCoronarySyndromer,aCardiacPacemaker,
	aHeartFailurePrelimDiagnosis,aActiveMyocarditis,aFamilyHeartDiseasesHistory,aRenalFailure,aHypertension,aSmoking;
	
	/**
	 * Only the first constructor sets this and there is no setter, so every record built by the
	 * JSON readers has no location.
	 */
	private Location mLocation;
	
	/**
	 * Used for a case created locally: no id or clinic id yet, but an optional location that
	 * getJson turns into Latitude and Longitude.
	 */
	public OpenCase(String mUserId,String mUserName,String mBeltId,String mStartOn,
			String aGender,String mWeight,String mDate,
			boolean aDyslipidemia,boolean aDrug,boolean aBetaBlocker,boolean aDiabetes,boolean aAlcohol,boolean aAtrialFibrillationOrFlutter,
			boolean aIschemicHeartDisease,boolean aAcuteCoronarySyndromer,boolean aCardiacPacemaker,boolean aHeartFailurePrelimDiagnosis,
			boolean aActiveMyocarditis,boolean aFamilyHeartDiseasesHistory,boolean aRenalFailure,boolean aHypertension,boolean aSmoking,
			String mLDL,String mHDL,String mTG,String mBetaBlocker,String mDrugs,String mOther,Location mLocation){
		this.mUserId=mUserId;
		this.mUserName=mUserName;
		this.mBeltId = mBeltId;
		this.mStartOn=mStartOn;
		this.mGender = aGender;
		this.mWeight=mWeight;
		this.mDate = mDate;
		this.aDyslipidemia = aDyslipidemia;
		this.aDrug = aDrug;
		this.aBetaBlocker = aBetaBlocker;
		this.aDiabetes = aDiabetes;
		this.aAlcohol = aAlcohol;
		this.aAtrialFibrillationOrFlutter = aAtrialFibrillationOrFlutter;
		this.aIschemicHeartDisease = aIschemicHeartDisease;
		this.aAcuteCoronarySyndromer = aAcuteCoronarySyndromer;
		this.aCardiacPacemaker = aCardiacPacemaker;
		this.aHeartFailurePrelimDiagnosis = aHeartFailurePrelimDiagnosis;
		this.aActiveMyocarditis = aActiveMyocarditis;
		this.aFamilyHeartDiseasesHistory = aFamilyHeartDiseasesHistory;
		this.aRenalFailure = aRenalFailure;
		this.aHypertension = aHypertension;
		this.aSmoking = aSmoking;
		this.mLDL = mLDL;
		this.mHDL = mHDL;
		this.mTG = mTG;
		this.mBetaBlocker = mBetaBlocker;
		this.mDrugs = mDrugs;
		this.mOther = mOther;
		this.mLocation=mLocation;
	}
	
/**
 * Used by the JSON readers: takes the server id and clinic id but no location, so getJson output
 * for such a record never has coordinates.
 */
public OpenCase(String mId,String mClinicId,String mUserId,String mUserName,String mBeltId,String mStartOn,
			String aGender,String mWeight,String mDate,
			boolean aDyslipidemia,boolean aDrug,boolean aBetaBlocker,boolean aDiabetes,boolean aAlcohol,boolean aAtrialFibrillationOrFlutter,
			boolean aIschemicHeartDisease,boolean aAcuteCoronarySyndromer,boolean aCardiacPacemaker,boolean aHeartFailurePrelimDiagnosis,
			boolean aActiveMyocarditis,boolean aFamilyHeartDiseasesHistory,boolean aRenalFailure,boolean aHypertension,boolean aSmoking,
			String mLDL,String mHDL,String mTG,String mBetaBlocker,String mDrugs,String mOther){
		this.mClinicId=mClinicId;
		this.mId=mId;
		this.mStartOn=mStartOn;
		this.mBeltId = mBeltId;
		this.mUserName=mUserName;
		this.mUserId=mUserId;
		this.mGender = aGender;
		this.mWeight=mWeight;
		this.mDate = mDate;
		this.aDyslipidemia = aDyslipidemia;
		this.aDrug = aDrug;
		this.aBetaBlocker = aBetaBlocker;
		this.aDiabetes = aDiabetes;
		this.aAlcohol = aAlcohol;
		this.aAtrialFibrillationOrFlutter = aAtrialFibrillationOrFlutter;
		this.aIschemicHeartDisease = aIschemicHeartDisease;
		this.aAcuteCoronarySyndromer = aAcuteCoronarySyndromer;
		this.aCardiacPacemaker = aCardiacPacemaker;
		this.aHeartFailurePrelimDiagnosis = aHeartFailurePrelimDiagnosis;
		this.aActiveMyocarditis = aActiveMyocarditis;
		this.aFamilyHeartDiseasesHistory = aFamilyHeartDiseasesHistory;
		this.aRenalFailure = aRenalFailure;
		this.aHypertension = aHypertension;
		this.aSmoking = aSmoking;
		this.mLDL = mLDL;
		this.mHDL = mHDL;
		this.mTG = mTG;
		this.mBetaBlocker = mBetaBlocker;
		this.mDrugs = mDrugs;
		this.mOther = mOther;
	}
	
	/**
	 * Converts each element with fromJson and keeps positions, so the result index i matches input
	 * index i.
	 */
	public static OpenCase[] fromJsonArray(JSONArray jArray)
    {
		// The result has the same length as the input, so an empty array gives a zero-length
		// result. A slot stays null when its element is not an object or when fromJson fails on
		// it, so callers must null-check each entry.
		OpenCase[] oc = new OpenCase[jArray.length()];
		
        for(int i=0;i<jArray.length();i++)
        {
            try {
            	// getJSONObject throws for a non-object element; catching inside the loop lets
            	// later elements still be converted.
            	oc[i] = fromJson(jArray.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        return oc;
    }

    /**
     * Reads the keys "id", "clinicId", "patientId", "patientName", "beltId", "startedOn" and the
     * rest; patientId fills the user id and birthDate fills the date. A single missing key or a
     * value of the wrong type throws, and the whole record is dropped rather than partly filled.
     */
    public static OpenCase fromJson(JSONObject data) {
       OpenCase oc = null;
        try {
        	oc = new OpenCase(
        			data.getString("id"),
        			data.getString("clinicId"),
        			data.getString("patientId"),
        			data.getString("patientName"),
        			data.getString("beltId"),
        			data.getString("startedOn"),
        			data.getString("gender"),
        			data.getString("weight"),
        			data.getString("birthDate"),
        			data.getBoolean("isDyslipidemia"),
        			data.getBoolean("isDrug"),
        			data.getBoolean("isBetaBlocker"),
        			data.getBoolean("isDiabetes"),
        			data.getBoolean("isAlcohol"),
        			data.getBoolean("isAtrialFibrillationOrFlutter"),
        			data.getBoolean("isIschemicHeartDisease"),
        			data.getBoolean("isAcuteCoronarySyndromer"),
        			data.getBoolean("isCardiacPacemaker"),
        			data.getBoolean("isHeartFailurePrelimDiagnosis"),
        			data.getBoolean("isActiveMyocarditis"),
        			data.getBoolean("isFamilyHeartDiseasesHistory"),
        			data.getBoolean("isRenalFailure"),
        			data.getBoolean("isHypertension"),
        			data.getBoolean("isSmoking"),
        			data.getString("ldl"),
        			data.getString("hdl"),
        			data.getString("tg"),
        			data.getString("betaBlocker"),
        			data.getString("drugs"),
        			data.getString("other"));
        	
        } catch (JSONException e) {
            // Returns null rather than a half-built record, so callers must check the result.
            e.printStackTrace();
            return null;
        }
        return oc;
    }
    
    /**
     * Parses raw text and expects a different key set from fromJson: "idOpenCase", "createdBY"
     * (stored as the clinic id), "beltID" and "startOn". For example, text carrying "beltId"
     * instead of "beltID" makes getString throw and the method returns null.
     */
    public static OpenCase fromResultJson(String sData) {
        OpenCase oc = null;
         try {
         	// Text that is not a JSON object also throws here and ends in the same null return.
         	JSONObject data = new JSONObject(sData);
         	oc = new OpenCase(
         			data.getString("idOpenCase"),
         			data.getString("createdBY"),
         			data.getString("patientId"),
         			data.getString("patientName"),
         			data.getString("beltID"),
         			data.getString("startOn"),
         			data.getString("gender"),
         			data.getString("weight"),
         			data.getString("birthDate"),
         			data.getBoolean("isDyslipidemia"),
         			data.getBoolean("isDrug"),
         			data.getBoolean("isBetaBlocker"),
         			data.getBoolean("isDiabetes"),
         			data.getBoolean("isAlcohol"),
         			data.getBoolean("isAtrialFibrillationOrFlutter"),
         			data.getBoolean("isIschemicHeartDisease"),
         			data.getBoolean("isAcuteCoronarySyndromer"),
         			data.getBoolean("isCardiacPacemaker"),
         			data.getBoolean("isHeartFailurePrelimDiagnosis"),
         			data.getBoolean("isActiveMyocarditis"),
         			data.getBoolean("isFamilyHeartDiseasesHistory"),
         			data.getBoolean("isRenalFailure"),
         			data.getBoolean("isHypertension"),
         			data.getBoolean("isSmoking"),
         			data.getString("ldl"),
         			data.getString("hdl"),
         			data.getString("tg"),
         			data.getString("betaBlocker"),
         			data.getString("drugs"),
         			data.getString("other"));
         } catch (JSONException e) {
             e.printStackTrace();
             return null;
         }
         return oc;
     }
/**
 * Filled from "clinicId" by fromJson but from "createdBY" by fromResultJson.
 */
public String getClinicId() {
		return mClinicId;
	}

	public void setClinicId(String mClinicId) {
		this.mClinicId = mClinicId;
	}

	public String getId() {
		return mId;
	}

	public void setId(String mId) {
		this.mId = mId;
	}

	public String getStartOn() {
		return mStartOn;
	}

	public void setStartOn(String mStartOn) {
		this.mStartOn = mStartOn;
	}

	public String getBeltId() {
		return mBeltId;
	}

	public void setBeltId(String mBeltId) {
		this.mBeltId = mBeltId;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String mUserName) {
		this.mUserName = mUserName;
	}

	/**
	 * The user id fills "patientId" on input and "PatientId" in getJson output.
	 */
	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String mUserId) {
		this.mUserId = mUserId;
	}	

/**
 * Builds a new object on every call, so changing it does not affect this record. For a record made
 * with a location at latitude 32.1, the result carries Latitude 32.1 and the matching Longitude.
 * For a record from fromJson, both keys are absent.
 */
public JSONObject getJson(){
	JSONObject oc = new JSONObject();
	try{
		
		// Keys here are capitalized and omit id and clinic id, so this output cannot be read back
		// by fromJson or fromResultJson. String fields that are null are left out, because putting
		// a null value removes the key.
		oc.put("StartedOn",mStartOn);
		oc.put("BeltId",mBeltId);
		oc.put("PatientId",mUserId);
		oc.put("PatientName", mUserName);
		oc.put("Gender", mGender);
		oc.put("Weight", mWeight);
		oc.put("BirthDate", mDate);
		oc.put("IsDyslipidemia", aDyslipidemia);
		oc.put("IsDrug", aDrug);
		oc.put("IsBetaBlocker", aBetaBlocker);
		oc.put("IsDiabetes", aDiabetes);
		oc.put("IsAlcohol", aAlcohol);
		oc.put("IsAtrialFibrillationOrFlutter", aAtrialFibrillationOrFlutter);
		oc.put("IsIschemicHeartDisease", aIschemicHeartDisease);
		oc.put("IsAcuteCoronarySyndromer", aAcuteCoronarySyndromer);
		oc.put("IsCardiacPacemaker", aCardiacPacemaker);
		oc.put("IsHeartFailurePrelimDiagnosis", aHeartFailurePrelimDiagnosis);
		oc.put("IsActiveMyocarditis", aActiveMyocarditis);
		oc.put("IsFamilyHeartDiseasesHistory", aFamilyHeartDiseasesHistory);
		oc.put("IsRenalFailure", aRenalFailure);
		oc.put("IsHypertension", aHypertension);
		oc.put("IsSmoking", aSmoking);
		oc.put("LDL", mLDL);
		oc.put("HDL", mHDL);
		oc.put("TG", mTG);
		oc.put("BetaBlocker", mBetaBlocker);
		oc.put("Drugs",mDrugs);
		oc.put("Other",mOther);
		
		// Coordinates are added only with a location. org.json rejects NaN or infinite doubles
		// with a JSONException, which makes the whole method return null.
		if (mLocation!= null)
		{
			oc.put("Latitude",mLocation.getLatitude());
			oc.put("Longitude",mLocation.getLongitude());
		}
		
		return oc;
	} catch (JSONException e) {
		// A failed put yields null instead of a partly filled object, so callers must check before
		// sending.
		e.printStackTrace();
		return null;
	}	
}

	public String getOther() {
		return mOther;
	}

	public void setOther(String mOther) {
		this.mOther = mOther;
	}

	public String getGender() {
		return mGender;
	}

	/**
	 * Accepts any string, including null, which makes getJson leave out the "Gender" key.
	 */
	public void setGender(String aGender) {
		this.mGender = aGender;
	}

	/**
	 * Returns the birth date, not the case start, which is getStartOn.
	 */
	public String getDate() {
		return mDate;
	}

	public void setDate(String mDate) {
		this.mDate = mDate;
	}

	public boolean isDyslipidemia() {
		return aDyslipidemia;
	}

	public void setDyslipidemia(boolean aDyslipidemia) {
		this.aDyslipidemia = aDyslipidemia;
	}

	public boolean isDrug() {
		return aDrug;
	}

	public void setDrug(boolean aDrug) {
		this.aDrug = aDrug;
	}

	/**
	 * isBetaBlocker reads the boolean flag, while getBetaBlocker returns the separate text field;
	 * the two are never kept in step.
	 */
	public boolean isBetaBlocker() {
		return aBetaBlocker;
	}

	/**
	 * Overloaded with setBetaBlocker(String): a boolean argument sets the flag here, and a string
	 * argument sets the text field below.
	 */
	public void setBetaBlocker(boolean aBetaBlocker) {
		this.aBetaBlocker = aBetaBlocker;
	}

	public boolean isDiabetes() {
		return aDiabetes;
	}

	public void setDiabetes(boolean aDiabetes) {
		this.aDiabetes = aDiabetes;
	}

	public boolean isAlcohol() {
		return aAlcohol;
	}

	public void setAlcohol(boolean aAlcohol) {
		this.aAlcohol = aAlcohol;
	}

	public boolean isAtrialFibrillationOrFlutter() {
		return aAtrialFibrillationOrFlutter;
	}

	public void setAtrialFibrillationOrFlutter(boolean aAtrialFibrillationOrFlutter) {
		this.aAtrialFibrillationOrFlutter = aAtrialFibrillationOrFlutter;
	}

	public boolean isIschemicHeartDisease() {
		return aIschemicHeartDisease;
	}

	public void setIschemicHeartDisease(boolean aIschemicHeartDisease) {
		this.aIschemicHeartDisease = aIschemicHeartDisease;
	}

	public boolean isAcuteCoronarySyndromer() {
		return aAcuteCoronarySyndromer;
	}

	public void setAcuteCoronarySyndromer(boolean aAcuteCoronarySyndromer) {
		this.aAcuteCoronarySyndromer = aAcuteCoronarySyndromer;
	}

	public boolean isCardiacPacemaker() {
		return aCardiacPacemaker;
	}

	public void setCardiacPacemaker(boolean  aCardiacPacemaker) {
		this.aCardiacPacemaker =  aCardiacPacemaker;
	}

	public boolean isHeartFailurePrelimDiagnosis() {
		return aHeartFailurePrelimDiagnosis;
	}

	public void setHeartFailurePrelimDiagnosis(boolean aHeartFailurePrelimDiagnosis) {
		this.aHeartFailurePrelimDiagnosis = aHeartFailurePrelimDiagnosis;
	}

	public boolean isActiveMyocarditis() {
		return aActiveMyocarditis;
	}

	public void setActiveMyocarditis(boolean aActiveMyocarditis) {
		this.aActiveMyocarditis = aActiveMyocarditis;
	}

	public boolean isFamilyHeartDiseasesHistory() {
		return aFamilyHeartDiseasesHistory;
	}

	public void setFamilyHeartDiseasesHistory(boolean aFamilyHeartDiseasesHistory) {
		this.aFamilyHeartDiseasesHistory = aFamilyHeartDiseasesHistory;
	}

	public boolean isRenalFailure() {
		return aRenalFailure;
	}

	public void setRenalFailure(boolean aRenalFailure) {
		this.aRenalFailure = aRenalFailure;
	}

	public boolean isHypertension() {
		return aHypertension;
	}

	public void setHypertension(boolean aHypertension) {
		this.aHypertension = aHypertension;
	}

	public boolean isSmoking() {
		return aSmoking;
	}

	public void setSmoking(boolean aSmoking) {
		this.aSmoking = aSmoking;
	}

	/**
	 * Returned exactly as stored, so callers that need a number must parse it and handle empty or
	 * non-numeric text.
	 */
	public String getLDL() {
		return mLDL;
	}

	public void setLDL(String mLDL) {
		this.mLDL = mLDL;
	}

	public String getHDL() {
		return mHDL;
	}

	public void setHDL(String mHDL) {
		this.mHDL = mHDL;
	}

	public String getTG() {
		return mTG;
	}

	public void setTG(String mTG) {
		this.mTG = mTG;
	}

	public String getBetaBlocker() {
		return mBetaBlocker;
	}

	/**
	 * Sets only the text field; the IsBetaBlocker flag in getJson output is unchanged.
	 */
	public void setBetaBlocker(String mBetaBlocker) {
		this.mBetaBlocker = mBetaBlocker;
	}

	public String getDrugs() {
		return mDrugs;
	}

	public void setDrugs(String mDrugs) {
		this.mDrugs = mDrugs;
	}

	/**
	 * Weight is the raw string from input or the caller, with no unit or number check.
	 */
	public String getWeight() {
		return mWeight;
	}

	public void setWeight(String mWeight) {
		this.mWeight = mWeight;
	}
}
