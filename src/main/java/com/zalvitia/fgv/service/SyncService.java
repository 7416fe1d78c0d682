/*
 * Keeps one client id per device and shares it between app instances over UDP on localhost. An id
 * is a UUID, then a hex creation time in seconds, then the text form of an MD5 digest of those two
 * parts. The worker thread first tries to bind port 4445 and serve: for each valid id it receives,
 * it keeps the older of its own id and the incoming one, stores that id and replies with it. If
 * binding fails, it sends its own id to that port instead, adopts the reply if it is older, and
 * stops the service.
 */
package com.zalvitia.fgv.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

public class SyncService extends Service {
    private static final String TAG = "SyncService";
    private static final String ID_KEY = "C_UUID";
    /**
     * Returned in place of a digest when MD5 is unavailable, so compose and isValid still produce
     * the same text.
     */
    private static final String DEFAULT_SUM = "0x00000000";
    /**
     * Created once by onStartCommand; later start commands reuse it.
     */
    private Thread worker = null;

    private static void saveClientId(Context context, String id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ID_KEY, id);
        editor.apply();
    }

    public static String getClientId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String id = prefs.getString(ID_KEY, "");
        // A stored value of 36 characters or fewer is treated as a bare UUID, or as nothing, and
        // is upgraded to the full composed form, which is saved.
        if (id.isEmpty() || (id.length() <= 36)) {
            if (id.isEmpty())
                id = UUID.randomUUID().toString();
            id = compose(id);
            saveClientId(context, id);
        }
        return id;
    }

    private boolean adopt(String current, String remote) {
        // Characters 36 to 43 hold the timestamp that compose appended. Example: current 00000010
        // and remote 0000000f parse to 16 and 15, so the older remote id is adopted; equal times
        // keep the current id.
        long curTime = Long.parseLong(current.substring(36, 44), 16);
        long othTime = Long.parseLong(remote.substring(36, 44), 16);
        return (othTime < curTime);
    }

    private static byte[] sum(byte[] data) {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            return digest.digest(data);
        } catch (NoSuchAlgorithmException e) {
            // fall back to the fixed default below
        }
        return DEFAULT_SUM.getBytes();
    }

    private static String compose(String uuid) {
        String id = uuid;
        // Seconds in lowercase hex with no padding; isValid and adopt read it as exactly eight
        // characters.
        id += Long.toHexString(System.currentTimeMillis() / 1000);
        byte[] sum = sum(id.getBytes());
        // Appends the digest as Arrays.toString text such as "[12, -3, ...]", not as hex.
        id += Arrays.toString(sum);
        return id;
    }

    private boolean isValid(String id) {
        // A shorter string cannot hold a UUID and a timestamp; anything longer is checked by
        // recomputing the digest over the first 44 characters and comparing the text.
        if (id.length() < 44) return false;
        String first = id.substring(0, 44);
        String second = id.substring(44);
        byte[] sum = sum(first.getBytes());
        return second.equals(Arrays.toString(sum));
    }

    private void workerFunc() {
        String myId = getClientId(this);
        String winner = myId;
        // Only one process can bind this port; the instance that gets it serves the others until
        // the socket fails.
        try (DatagramSocket serverSocket = new DatagramSocket(4445, InetAddress.getByName("localhost"))) {
            while (true) {
                byte[] receiveData = new byte[1024];
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                serverSocket.receive(receivePacket);

                // Invalid packets get no reply.
                String incoming = new String(unwrap(packetData(receivePacket)));
                if (isValid(incoming)) {
                    if (adopt(winner, incoming)) {
                        winner = incoming;
                        // Saved at once, so getClientId returns the adopted id from then on.
                        saveClientId(this, winner);
                    }
                    byte[] sendData = wrap(winner.getBytes());
                    DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, receivePacket.getAddress(), receivePacket.getPort());
                    serverSocket.send(sendPacket);
                }
            }
        } catch (IOException e) {
            // port taken or socket failed; ask the instance holding the port instead
        }
        // Reached when binding failed or the server socket broke; makes one request and waits for
        // one reply.
        try (final DatagramSocket sendSocket = new DatagramSocket()) {
            byte[] sendData = wrap(winner.getBytes());
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName("localhost"), 4445);
            sendSocket.send(sendPacket);
            byte[] receiveData = new byte[1024];
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
            sendSocket.receive(receivePacket);

            String incoming = new String(unwrap(packetData(receivePacket)));
            if (isValid(incoming)) {
                if (adopt(winner, incoming)) {
                    winner = incoming;
                    saveClientId(this, winner);
                }
            }
        } catch (IOException e) {
            // no answer; keep the current id
        }
        // Ends the service after the exchange.
        stopSelf();
    }

    private byte[] packetData(DatagramPacket packet) {
        // Copies only the bytes received, since the 1024-byte buffer is longer than most packets.
        byte[] data = new byte[packet.getLength()];
        System.arraycopy(packet.getData(), 0, data, 0, packet.getLength());
        return data;
    }

    private byte[] wrap(byte[] data) {
        // The output is a random pad followed by the data XORed with that pad, twice the input
        // length. Example: byte 0x41 with pad 0x0F gives [0x0F, 0x4E]; unwrap XORs the two halves
        // back to 0x41.
        SecureRandom rand = new SecureRandom();
        byte[] pad = new byte[data.length];
        rand.nextBytes(pad);
        byte[] wrapped = new byte[data.length * 2];
        System.arraycopy(pad, 0, wrapped, 0, data.length);
        for(int i = 0; i < data.length; i++) {
            wrapped[i + data.length] =
                    (byte)(data[i] ^ pad[i]);
        }
        return wrapped;
    }

    private byte[] unwrap(byte[] data) {
        // The first half is the pad and the second is the masked data; with an odd length the last
        // byte is dropped.
        byte[] unWrapped = new byte[data.length / 2];
        for(int i = 0; i < unWrapped.length; i++) {
            unWrapped[i] =
                    (byte)(data[i] ^ data[i + unWrapped.length]);
        }
        return unWrapped;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service works only through start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (worker == null) {
            worker = new Thread(this::workerFunc);
            worker.start();
        }
        // If the system kills the service, it may restart it, and a new worker then starts.
        return START_STICKY;
    }

}
