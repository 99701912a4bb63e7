/*
 * Persists broadcast lists through Sugar ORM, one row per broadcast, holding its name, its id and
 * its members as a JSON array string. The static helpers query or change that table directly by
 * column name. ravnSearchBroadcastUsingMembers finds an existing broadcast for a set of members,
 * first by exact string and then element by element.
 */
package com.app.rcn.database;

import com.app.rcn.utils.Utils;
import com.orm.SugarRecord;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DBBroadcast extends SugarRecord {
    private String name;
    private String members;
    private String broadcastId;
    private boolean isSelected;

    public DBBroadcast(){
    }

    public String getMembers() {
        return members;
    }

    public void setMembers(String members) {
        this.members = members;
    }

    public String getBroadcastId() {
        return broadcastId;
    }

    public void setBroadcastId(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public static List<DBBroadcast> getBroadcastInfo(String broadcastId){
        // Sugar maps the field broadcastId to the column BROADCAST_ID, and this query and the
        // update below use that column name.
        return find(DBBroadcast.class, "BROADCAST_ID = ?",broadcastId);
    }
    public static List<DBBroadcast> getBroadcasts(){
        // A null where-clause and null arguments make this return every row in the table.
        return find(DBBroadcast.class,null,null);
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public static void deleteRecords() {
        executeQuery("DELETE FROM DB_BROADCAST");
    }

    public static DBBroadcast ravnSearchBroadcastUsingMembers(JSONArray members) {
            if(members==null){
                return null;
            }
            // Fast path: it matches only rows whose stored string equals the array's toString
            // exactly, so the same members in another order fall through to the loop.
            List<DBBroadcast> exactMatches = find (DBBroadcast.class,"MEMBERS = ?",members.toString());
            if(exactMatches!=null&&exactMatches.size()>0){
                return exactMatches.get(0);
            }
            //no exact match: compare the stored JSON member lists one by one, ignoring order
            List<DBBroadcast> lstAll = find(DBBroadcast.class,null,null);
            for (DBBroadcast broadcast : lstAll) {
                try {
                    JSONArray dbmembers = new JSONArray(broadcast.getMembers());
                    boolean isSelected = false;
                    // Arrays of unequal length are skipped. For each stored element the inner loop
                    // looks for an equal string in the input. A miss breaks out, and a hit at the
                    // last index returns this broadcast, so a stored ["b","a"] matches the input
                    // ["a","b"].
                    if (dbmembers.length() == members.length()) {
                        for (int i = 0; i < dbmembers.length(); i++) {
                            for (int j = 0; j < members.length(); j++) {
                                if (dbmembers.get(i).toString().equals(members.get(j).toString())) {
                                    isSelected = true;
                                    break;
                                }
                            }
                            if (isSelected) {
                                isSelected=false;
                                if (i == members.length() - 1) {
                                    return broadcast;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                }catch (JSONException ex){
                    // A row whose members string is not valid JSON is reported and skipped, and
                    // the scan moves on to the next row.
                    Utils.reportException(ex);
                }
            }
        return null;
    }

    public static DBBroadcast ravnSearchBroadcastUsingSingleMember(String mMember) {
            if(mMember==null){
                return null;
            }
            // Only an exact match of the whole members string counts; no element-by-element
            // comparison follows, so a miss returns null.
            List<DBBroadcast> exactMatches = find (DBBroadcast.class,"MEMBERS = ?",mMember);
            if(exactMatches!=null&&exactMatches.size()>0){
                return exactMatches.get(0);
            }
            List<DBBroadcast> lstAll = find(DBBroadcast.class,null,null);
            return  null;
    }


    public static void updateGroupMembers(String strMembers,String strBroadcastId){
        DBRavnUser.executeQuery("UPDATE DB_BROADCAST SET MEMBERS = ? WHERE BROADCAST_ID = ?", strMembers, strBroadcastId);

    }
}
