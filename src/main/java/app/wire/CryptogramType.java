package app.wire;

// How sensitive data comes back: clear, under DUKPT DES, or under the MS key
public enum CryptogramType {
    CLEAR,
    SENSITIVE_CIPHER_DUKPTDES,
    SENSITIVE_CIPHER_MSKEY
}
