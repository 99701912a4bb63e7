/*
 * The group endpoints of the stand-in API server (/ciravn/users/..., see ApiServer): public groups with a
 * membership fee, joining, the member list with its admins, removing a member and making a sub-admin.
 * They keep members and admins in the MUC Light rooms of MucLight and change those rooms as the chat
 * server's own admin, so members are told as they are of any change (answers read by handler/APIHandler,
 * xmpp/SmackConnection and the group screens).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

final class Groups {

    /** Affiliation codes of groupMemberListing: the owner, a member, a sub-admin. */
    private static final String OWNER = "1";
    private static final String MEMBER = "2";
    private static final String SUB_ADMIN = "3";

    private Groups() {
    }

    static Object route(String path, Map<String, String> p) {
        switch (path) {
            case "/ciravn/users/createGroupWithFee":
                return createGroupWithFee(p.get("roomname"), p.get("subject"), p.get("admin"), p.get("member_fee"));
            case "/ciravn/users/getPublicRoomWithFee":
                return publicRooms();
            case "/ciravn/users/joinParticipant":
                return join(p.get("group_id"), p.get("participant_id"));
            case "/ciravn/users/groupMemberListing":
                return memberListing(p.get("group_id"), p.get("owner_id"));
            case "/ciravn/users/removeParticipant":
                return removeParticipant(p.get("group_id"), p.get("owner_id"), p.get("participant_id"));
            case "/ciravn/users/addAsModerator":
                return addAsModerator(p.get("group_id"), p.get("owner_id"), p.get("participant_id"));
            default:
                return null;
        }
    }

    private static JsonObject createGroupWithFee(String name, String subject, String admin, String fee) {
        if (name == null || name.trim().isEmpty()) return status(0, "roomname is required.");
        if (admin == null || !ApiServer.users.containsKey(admin)) return status(0, "User does not exist.");
        MucLight.Room room = MucLight.create(MucLight.newRoomId(), jid(admin), name.trim(), subject, Collections.emptyList(), false);
        room.isPublic = true;
        room.memberFee = fee == null ? "" : fee;
        JsonArray data = new JsonArray();
        data.add(roomData(room));
        JsonObject o = status(1, "Group created.");
        o.add("room_data", data);
        return o;
    }

    private static JsonObject publicRooms() {
        JsonArray data = new JsonArray();
        for (MucLight.Room room : new ArrayList<>(MucLight.rooms.values())) {
            if (room.isPublic) data.add(roomData(room));
        }
        JsonObject o = status(1, data.size() == 0 ? "No public groups." : "Public groups found.");
        o.add("room_data", data);
        return o;
    }

    private static JsonObject join(String groupId, String participant) {
        MucLight.Room room = MucLight.room(groupId);
        if (room == null) return status(0, "Group does not exist.");
        if (participant == null || !ApiServer.users.containsKey(participant)) return status(0, "User does not exist.");
        if (!room.affiliations.containsKey(jid(participant))) {
            MucLight.changeAffiliations(room, Collections.singletonMap(jid(participant), MucLight.MEMBER));
        }
        return status(1, "Participant joined.");
    }

    private static JsonObject memberListing(String groupId, String admin) {
        MucLight.Room room = MucLight.room(groupId);
        if (room == null) return status(0, "Group does not exist.");
        if (admin == null || !room.isAdmin(jid(admin))) return status(0, "Invalid admin");
        JsonArray members = new JsonArray();
        for (Map.Entry<String, String> e : room.affiliations.entrySet()) {
            String user = MucLight.local(e.getKey());
            JsonObject member = new JsonObject();
            member.addProperty("member", user);
            member.addProperty("affiliation", MucLight.OWNER.equals(e.getValue()) ? OWNER
                    : room.moderators.contains(user) ? SUB_ADMIN : MEMBER);
            members.add(member);
        }
        JsonObject o = status(1, "Members found.");
        o.add("member_list", members);
        return o;
    }

    /** An admin removes a member (not the owner); the members are told in the group, then the room drops the member. */
    private static JsonObject removeParticipant(String groupId, String admin, String participant) {
        MucLight.Room room = MucLight.room(groupId);
        if (room == null) return status(0, "Group does not exist.");
        if (admin == null || !room.isAdmin(jid(admin))) return status(0, "Invalid admin");
        String member = participant == null ? "" : jid(participant);
        if (!room.affiliations.containsKey(member)) return status(0, "Not a participant.");
        if (MucLight.OWNER.equals(room.affiliations.get(member))) return status(0, "The group's owner can't be removed.");
        MucLight.say(room, jid(admin), participant + " has removed from this group");
        MucLight.changeAffiliations(room, Collections.singletonMap(member, "none"));
        return status(1, "Participant removed.");
    }

    /** An admin makes a member a sub-admin, who may then change the room too; the members are told in the group. */
    private static JsonObject addAsModerator(String groupId, String admin, String participant) {
        MucLight.Room room = MucLight.room(groupId);
        if (room == null) return status(0, "Group does not exist.");
        if (admin == null || !room.isAdmin(jid(admin))) return status(0, "Invalid admin");
        if (participant == null || !room.affiliations.containsKey(jid(participant))) return status(0, "Not a participant.");
        room.moderators.add(participant);
        MucLight.say(room, jid(admin), participant + " added as sub admin by " + admin);
        return status(1, "Sub admin added.");
    }

    private static JsonObject roomData(MucLight.Room room) {
        JsonObject o = new JsonObject();
        o.addProperty("group_id", room.id);
        o.addProperty("group_name", room.name);
        o.addProperty("group_admin", String.valueOf(room.owner()));
        o.addProperty("subject", room.subject);
        o.addProperty("member_fee", room.memberFee);
        return o;
    }

    private static String jid(String user) {
        return user.toLowerCase() + "@" + ApiServer.XMPP_HOST;
    }

    /** These answers carry their text under "message" (APIHandler's group calls read that key). */
    private static JsonObject status(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }
}
