// Stand-in: the outside device service that CheckDeviceTask asks about a card reader's serial
// number (its DEVICE_CHECK_URL, pointed here through the enabizeimza.deviceCheckUrl property).
// It knows the readers registered to it and makes a QR code text from a reader's registration.
package standin.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Wire format (as CheckDeviceTask speaks it):
 * <ul>
 * <li>GET /api/Device?SerialNumber=.. → {"responseCode":0,"responseMessage":"","data":{"SerialNumber":..,"QRCode":..}}
 * for a registered serial number</li>
 * <li>an unregistered one → {"responseCode":1,"responseMessage":".."}; no SerialNumber →
 * {"responseCode":2,"responseMessage":".."} (HTTP 200 both)</li>
 * </ul>
 */
public class DeviceService extends LocalHttpService {

    /**
     * The system property that CheckDeviceTask reads its address from.
     */
    public static final String URL_PROPERTY = "enabizeimza.deviceCheckUrl";

    private final Map<String, String> registrations;

    /**
     * @param registrations the registered readers: serial number → the holder it is registered to
     */
    public DeviceService(Map<String, String> registrations) {
        super("device service");
        this.registrations = new LinkedHashMap<>(registrations);
    }

    @Override
    public void start() throws IOException {
        super.start();
        log("started at " + getDeviceCheckUrl() + " with " + registrations.size() + " registered reader(s) " + registrations.keySet());
    }

    @Override
    protected void addHandlers(HttpServer server) {
        addHandler(server, "/api/Device", this::checkDevice);
    }

    /**
     * The value for {@link #URL_PROPERTY}.
     */
    public String getDeviceCheckUrl() {
        return getBaseUrl() + "/api/Device";
    }

    /**
     * The QR code text of a registration: the serial number, the holder and a check value
     * (the first 8 bytes of SHA-256 over "serial|holder", in hex).
     */
    public static String qrCodeOf(String serialNumber, String holder) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((serialNumber + "|" + holder).getBytes(StandardCharsets.UTF_8));
            StringBuilder check = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                check.append(String.format("%02X", digest[i]));
            }
            return "DEVICE:" + serialNumber + ";HOLDER:" + holder + ";CHECK:" + check;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void checkDevice(HttpExchange exchange) throws IOException {
        String serialNumber = readParameters(exchange).get("SerialNumber");
        log(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + ": SerialNumber=" + serialNumber);
        String body;
        if (serialNumber == null || serialNumber.isEmpty()) {
            body = "{\"responseCode\":2,\"responseMessage\":" + json("Seri numarası verilmemiş") + "}";
            log("  answers 2: no serial number");
        } else if (!registrations.containsKey(serialNumber)) {
            body = "{\"responseCode\":1,\"responseMessage\":" + json("Cihaz kayıtlı değil: " + serialNumber) + "}";
            log("  answers 1: " + serialNumber + " is not registered");
        } else {
            String qrCode = qrCodeOf(serialNumber, registrations.get(serialNumber));
            body = "{\"responseCode\":0,\"responseMessage\":\"\",\"data\":{\"SerialNumber\":" + json(serialNumber)
                    + ",\"QRCode\":" + json(qrCode) + "}}";
            log("  answers 0: QRCode " + qrCode);
        }
        replyJson(exchange, body);
    }
}
