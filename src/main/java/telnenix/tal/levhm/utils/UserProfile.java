/*
 * Keeps the signed-in user's profile in static fields, so one copy is shared by the whole process
 * and nothing is saved to storage. A profile is filled in one step by setProfileFromJson or
 * setProfile and read through the static getters; tokens and the distributor's phone and email can
 * also be changed alone.
 */
package telnenix.tal.levhm.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {

    private static String mDistributor;
    private static int mTokens;
    /**
     * Reads as "-1" until a profile has been set; the other fields start as null or 0.
     */
    private static String mRoleManager = "-1";
    private static String mId;
    private static String mUserName;
    private static String mEmail;
    private static String mDistributorPhone;
    private static String mDistributorEmail;
    
    public static String getDistributor() {
        return mDistributor;
    }

    public static int getTokens() {
        return mTokens;
    }

    public static String getRoleManager() {
        return mRoleManager;
    }

    public static String getId() {
        return mId;
    }

    public static String getUserName() {
        return mUserName;
    }

    public static String getEmail() {
        return mEmail;
    }

    public static String getDistributorPhone() {
        return mDistributorPhone;
    }

    public static void setDistributorPhone(String mDistributorPhone) {
        UserProfile.mDistributorPhone = mDistributorPhone;
    }

    public static String getDistributorEmail() {
        return mDistributorEmail;
    }

    public static void setDistributorEmail(String mDistributorEmail) {
        UserProfile.mDistributorEmail = mDistributorEmail;
    }

    /**
     * Overwrites all eight fields, nulls included; phone comes before distributorEmail in the
     * argument list.
     */
    public static void setProfile(String userName, String userEmail, String distributor, String id, int tokens, String roleManager, String phone, String distributorEmail) {
        mDistributor = distributor;
        mTokens = tokens;
        mRoleManager = roleManager;
        mId = id;
        mUserName = userName;
        mEmail = userEmail;
        mDistributorPhone = phone;
        mDistributorEmail = distributorEmail;
    }

    public static void setTokens(int tokens) {
        mTokens = tokens;
    }

    public static void setProfileFromJson(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        // Only distributor may be absent or null; any other missing key makes a get call throw
        // JSONException before setProfile runs, so the previous profile stays in place.
        String distributor = !obj.isNull("distributor") ? obj.getString("distributor") : null;
        int tokens = obj.getInt("tokens");
        String roleManager = obj.getString("roleManager");
        String id = obj.getString("id");
        String userName = obj.getString("userName");
        String email = obj.getString("email");
        String distributorEmail = obj.getString("distributorEmail");
        String distributorPhone = obj.getString("distributorPhone");
        UserProfile.setProfile(userName, email, distributor, id, tokens, roleManager, distributorPhone, distributorEmail);
    }
}
