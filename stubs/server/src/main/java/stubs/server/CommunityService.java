package stubs.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

/**
 * STAND-IN for the backend's community service (request 30, the app's CommunityRequest), part of
 * the stand-in server; not the real service. Its members are the member records of the data file
 * (user id, e-mail, nick, rank, password) and those who register while it runs (kept in memory).
 * The app encrypts the e-mail and the passwords with its bundled public key (RSA, PKCS#1 v1.5,
 * then Base64); the stand-in decrypts them with the private key kept beside its data file
 * (community_private_key.pem) and checks them against its members. Sub-requests: 1 register,
 * 2 sign in (with the password, or the app's automatic sign-in by its stored user id and e-mail),
 * 3 update the settings, 4 sign out, 5 forgot password (no mail is sent), 6 change password,
 * 7 read the settings. A refusal is an error chunk with a message that the app shows.
 */
public class CommunityService
{
    /** Error code of a refusal: the app shows the server's message for codes from 0x14 up. */
    private static final int REFUSED = 0x20;

    private static class Member
    {
        int m_id;
        String m_email;
        String m_nick;
        int m_rank;
        String m_password;
        boolean m_aliasVisible = true;
        boolean m_showMe = true;
        int m_mapLayers = 1;
        boolean m_twitter;
        boolean m_facebook;
        int[] m_avatar = new int[0];
        boolean m_allowEmail = true;
    }

    private final TownData m_data;
    private final List<Member> m_members = new ArrayList<Member>();
    private PrivateKey m_key;

    public CommunityService(TownData data)
    {
        m_data = data;
        for (String[] m : data.m_members) {
            Member member = new Member();
            member.m_id = Integer.parseInt(m[0]);
            member.m_email = m[1];
            member.m_nick = m[2];
            member.m_rank = Integer.parseInt(m[3]);
            member.m_password = m[4] == null ? "" : m[4];
            m_members.add(member);
        }
    }

    /** One community request (type 30): its fields as CommunityRequest.writeBytes writes them. */
    public synchronized void answer(DataInputStream in, StandInServer.Reply reply) throws IOException
    {
        int sub = in.readByte();
        String email = decrypt(in.readUTF());
        String password = decrypt(in.readUTF());
        String nick = in.readUTF();
        boolean aliasVisible = in.readBoolean();
        boolean showMe = in.readBoolean();
        int mapLayers = in.readInt();
        boolean twitter = in.readBoolean();
        boolean facebook = in.readBoolean();
        int[] avatar = new int[in.readInt()];
        for (int i = 0; i < avatar.length; i++) {
            avatar[i] = in.readInt();
        }
        int userId = in.readInt();
        String newPassword = decrypt(in.readUTF());
        boolean allowEmail = in.readBoolean();

        Member byEmail = find(email, -1);
        Member byId = find(null, userId);
        Member member;
        switch (sub) {
        case 1:
            if (byEmail != null) {
                reply.error(REFUSED, "The email address " + email + " is already registered.");
                return;
            }
            if (nickTaken(nick, null)) {
                reply.error(REFUSED, "The nickname " + nick + " is taken.");
                return;
            }
            member = new Member();
            member.m_id = 1;
            for (Member m : m_members) {
                member.m_id = Math.max(member.m_id, m.m_id + 1);
            }
            member.m_email = email;
            member.m_password = password;
            m_members.add(member);
            update(member, nick, aliasVisible, showMe, mapLayers, twitter, facebook, avatar, allowEmail);
            break;
        case 2:
            // without a password: the automatic sign-in with the member's stored id and e-mail
            member = password.isEmpty() ? (byId != null && byId == byEmail ? byId : null) : byEmail;
            if (member == null) {
                reply.error(REFUSED, "No member has the email address " + email + ".");
                return;
            }
            if (!password.isEmpty() && !password.equals(member.m_password)) {
                reply.error(REFUSED, "The password is wrong.");
                return;
            }
            break;
        case 3:
            member = byId != null && byId == byEmail ? byId : null;
            if (member == null) {
                reply.error(REFUSED, "You are not signed in to the community.");
                return;
            }
            if (nickTaken(nick, member)) {
                reply.error(REFUSED, "The nickname " + nick + " is taken.");
                return;
            }
            update(member, nick, aliasVisible, showMe, mapLayers, twitter, facebook, avatar, allowEmail);
            break;
        case 4:
            // nothing is kept of a sign-in: the app forgets the member
            reply.chunk(30);
            return;
        case 5:
            if (byEmail == null) {
                reply.error(REFUSED, "No member has the email address " + email + ".");
                return;
            }
            reply.chunk(30);
            return;
        case 6:
            if (byEmail == null || !password.equals(byEmail.m_password)) {
                reply.error(REFUSED, "The password is wrong.");
                return;
            }
            byEmail.m_password = newPassword;
            reply.chunk(30);
            return;
        case 7:
            member = byId;
            if (member == null) {
                reply.error(REFUSED, "No member has the id " + userId + ".");
                return;
            }
            break;
        default:
            reply.error(-4, "Community request " + sub + " is not supported");
            return;
        }
        write(member, reply.chunk(30));
    }

    private Member find(String email, int id)
    {
        for (Member m : m_members) {
            if (email != null ? m.m_email.equalsIgnoreCase(email.trim()) : m.m_id == id) {
                return m;
            }
        }
        return null;
    }

    private boolean nickTaken(String nick, Member self)
    {
        for (Member m : m_members) {
            if (m != self && m.m_nick.equalsIgnoreCase(nick.trim())) {
                return true;
            }
        }
        return false;
    }

    private static void update(Member m, String nick, boolean aliasVisible, boolean showMe, int mapLayers,
        boolean twitter, boolean facebook, int[] avatar, boolean allowEmail)
    {
        m.m_nick = nick.trim();
        m.m_aliasVisible = aliasVisible;
        m.m_showMe = showMe;
        m.m_mapLayers = mapLayers;
        m.m_twitter = twitter;
        m.m_facebook = facebook;
        m.m_avatar = avatar;
        m.m_allowEmail = allowEmail;
    }

    /** A member's settings as CommunityHandler.parseCommunitytResponce reads them. */
    private static void write(Member m, DataOutputStream c) throws IOException
    {
        c.writeUTF(m.m_email);
        c.writeUTF(m.m_nick);
        c.writeBoolean(m.m_aliasVisible);
        c.writeBoolean(m.m_showMe);
        c.writeInt(m.m_mapLayers);
        c.writeBoolean(m.m_twitter);
        c.writeBoolean(m.m_facebook);
        c.writeInt(m.m_rank);
        c.writeInt(m.m_avatar.length);
        for (int a : m.m_avatar) {
            c.writeInt(a);
        }
        c.writeInt(m.m_id);
        c.writeBoolean(m.m_allowEmail);
    }

    /** A field as the app sends it: empty, or Base64 of the RSA-encrypted UTF-8 bytes. */
    private String decrypt(String field) throws IOException
    {
        if (field.isEmpty()) {
            return field;
        }
        try {
            if (m_key == null) {
                StringBuilder pem = new StringBuilder();
                for (String line : Files.readAllLines(m_data.m_dir.resolve("community_private_key.pem"))) {
                    if (!line.startsWith("#") && !line.startsWith("-----")) {
                        pem.append(line.trim());
                    }
                }
                m_key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem.toString())));
            }
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, m_key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(field)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("can't decrypt a community field: " + e, e);
        }
    }
}
