// Destination number and text of the free SMS.
public class SmsInfo {
    private String address;
    private String content;

    public SmsInfo(String address, String content) {
        this.address = address;
        this.content = content;
    }

    public String getAddress() {
        return address;
    }

    public String getContent() {
        return content;
    }
}
