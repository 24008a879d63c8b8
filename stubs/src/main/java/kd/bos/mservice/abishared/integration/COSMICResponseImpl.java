/* Plain stand-in for the platform integration's response strategy; nothing here reads it. */
package kd.bos.mservice.abishared.integration;

public class COSMICResponseImpl {
}
