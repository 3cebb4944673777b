package in.dortarix.godel.core;

import java.util.Date;

/**
 * An SMS that matched a bank's OTP rule: its provider id (when read from the inbox), text, OTP,
 * bank and time.
 */
public class OtpSms {
    private String id;
    private String sms;
    private String otp;
    private String bank;
    private Date receivedTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSms() {
        return sms;
    }

    public void setSms(String sms) {
        this.sms = sms;
    }

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public Date getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(Date receivedTime) {
        this.receivedTime = receivedTime;
    }
}
