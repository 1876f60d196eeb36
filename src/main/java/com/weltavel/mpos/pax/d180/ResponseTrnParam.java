/*
 * Carries input data with the language and timeout of a response step, all set once through the
 * constructor.
 */
package com.weltavel.mpos.pax.d180;

public class ResponseTrnParam {
    public String inputData;
    public byte language;
    public int timeOutMs;

    public ResponseTrnParam(String inputData, byte language, int timeOutMs){
        this.inputData = inputData;
        this.language = language;
        this.timeOutMs = timeOutMs;
    }
}
