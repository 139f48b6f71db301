package stubs.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * STAND-IN part of StandInServer: the resource sync (request 11). The resource files are the files
 * of the data folder's resources/ folder, by resource type and language:
 * <pre>
 * resources/LANG/TYPE/...     a language's files of a resource (e.g. resources/fr/text/text.bin)
 * resources/TYPE/...          the files of a resource for any language without its own folder
 * .../KEY/VALUE/...           below either: the item a subcategory names (e.g. voice_themes/voice_sample/captain/)
 * </pre>
 * A file's name is its path below that folder, as the app stores it ("/" + name). A resource's
 * version (md5) is the md5 of its files' names and contents; when it differs from the version the
 * app sends, the reply lists the resource (chunk 15) and sends each file (chunk 16). A resource
 * the folder lacks has no newer version: the app keeps its own copy. A resource that some
 * language's folder holds but not the asked language's, and an item named by a subcategory that
 * the folder lacks, are errors (the error chunk): the app keeps its own copy there too.
 */
public final class ResourceSync
{
    private ResourceSync()
    {
    }

    /** One resource of a reply: its type, version and files (name -> bytes). */
    private static final class Res
    {
        String m_type;
        String m_md5;
        Map<String, byte[]> m_files;
    }

    public static void answer(TownData data, DataInputStream in, StandInServer.Reply reply) throws IOException
    {
        int syncType = in.readByte();
        in.readUTF();
        String language = in.readUTF();
        in.readUTF();
        in.readUTF();
        in.readInt();
        int n = in.readShort();
        List<Res> changed = new ArrayList<Res>();
        for (int i = 0; i < n; i++) {
            String type = in.readUTF();
            String md5 = in.readUTF();
            if (syncType == 2) {
                in.readShort();
            }
            Map<String, String> subs = new LinkedHashMap<String, String>();
            int nSub = in.readShort();
            for (int j = 0; j < nSub; j++) {
                String key = in.readUTF();
                subs.put(key, in.readUTF());
            }
            Path resources = data.m_dir.resolve("resources");
            Path dir = resources.resolve(language).resolve(type);
            if (!Files.isDirectory(dir) && isPerLanguage(resources, type)) {
                reply.error(-20, "No " + type + " of language " + language + " on the stand-in server");
                return;
            }
            if (!Files.isDirectory(dir)) {
                dir = resources.resolve(type);
            }
            for (Map.Entry<String, String> sub : subs.entrySet()) {
                dir = dir.resolve(sub.getKey()).resolve(sub.getValue());
            }
            if (!subs.isEmpty() && !Files.isDirectory(dir)) {
                reply.error(-20, "No " + type + " " + subs + " on the stand-in server");
                return;
            }
            Res res = read(type, dir);
            if (res != null && !res.m_md5.equals(md5)) {
                changed.add(res);
            }
        }
        DataOutputStream c = reply.chunk(15);
        c.writeShort(changed.size());
        for (Res r : changed) {
            int size = 0;
            for (byte[] b : r.m_files.values()) {
                size += b.length;
            }
            c.writeUTF(r.m_type);
            c.writeUTF(r.m_md5);
            c.writeShort((size + 1023) / 1024);
        }
        c.writeShort(0);
        // a periodic check (sync type 1) only asks what changed
        if (syncType != 2) {
            return;
        }
        for (Res r : changed) {
            for (Map.Entry<String, byte[]> f : r.m_files.entrySet()) {
                c = reply.chunk(16);
                c.writeUTF(r.m_type);
                c.writeUTF(f.getKey());
                c.writeByte(1);
                c.writeUTF(md5(f.getValue()));
                c.writeInt(f.getValue().length);
                c.write(f.getValue());
            }
        }
    }

    /** Whether some language's folder holds the resource: then a language without it lacks it. */
    private static boolean isPerLanguage(Path resources, String type) throws IOException
    {
        if (!Files.isDirectory(resources)) {
            return false;
        }
        try (Stream<Path> langs = Files.list(resources)) {
            return langs.anyMatch(l -> Files.isDirectory(l.resolve(type)));
        }
    }

    /** The files below dir, or null without any. */
    private static Res read(String type, Path dir) throws IOException
    {
        if (!Files.isDirectory(dir)) {
            return null;
        }
        // the sound table first: the app resolves the other sound files against it
        Map<String, byte[]> files = new TreeMap<String, byte[]>((a, b) -> a.equals(b) ? 0
            : a.equals("s/sound.bin") ? -1 : b.equals("s/sound.bin") ? 1 : a.compareTo(b));
        try (Stream<Path> all = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                String name = dir.relativize(p).toString().replace('\\', '/');
                if (Files.isRegularFile(p)) {
                    files.put(name, Files.readAllBytes(p));
                }
            }
        }
        if (files.isEmpty()) {
            return null;
        }
        StringBuilder all = new StringBuilder();
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            all.append(f.getKey()).append(':').append(md5(f.getValue())).append('\n');
        }
        Res res = new Res();
        res.m_type = type;
        res.m_md5 = md5(all.toString().getBytes(StandardCharsets.UTF_8));
        res.m_files = files;
        return res;
    }

    private static String md5(byte[] b)
    {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
                s.append(String.format("%02x", x));
            }
            return s.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
