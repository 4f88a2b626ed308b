package com.quarivik.aldarex.certs;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1Object;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.ASN1Set;
import org.spongycastle.asn1.ASN1StreamParser;
import org.spongycastle.asn1.DERIA5String;
import org.spongycastle.asn1.DERPrintableString;
import org.spongycastle.asn1.DERUTF8String;

/**
 * Class to represent the distinguished Name of a Certificate
 */
public class ArkCertificateX500Name implements Serializable {

    /**
     * The list keeps every attribute in encounter order; the map is keyed by name, so a repeated
     * attribute such as two organizational units keeps only the last there.
     */
    private List listOfRDN;
    private Map<String, ArkCertificateRDN> mapOfRDN;

    private byte[] data;
    private transient ASN1Encodable asn1;

    private String serialNumber;
    private String commonName;
    private String organizationName;
    private String organizationalUnitName;
    private String countryName;
    private String stateOrProvinceName;
    private String localityName;

    public ArkCertificateX500Name() {
    }

    /**
     * Expects the Name SEQUENCE itself, such as the issuer or subject element of a TBSCertificate.
     */
    public ArkCertificateX500Name(ASN1Encodable asn1) {
        this.asn1 = asn1;

        this.parseRDNs();

    }

    /**
     * Parsing errors are logged and swallowed, so the lists and name fields may stay null after
     * this constructor.
     */
    public ArkCertificateX500Name(byte[] data) {

        this.data = data;

        ASN1StreamParser asnParser = new ASN1StreamParser(data);
        try {
            asn1 = asnParser.readObject().toASN1Primitive();
            this.parseRDNs();
        } catch (Exception e) {
            Log.e("AldaRex - ArkCertificateX500Name", "Cannot parse ASN.1 structure");
        }

    }

    /**
     * Parses the definitions of ASN.1 objects
     */
    private void parseRDNs() {

        if (this.asn1 == null) {
            Log.e("AldaRex - ArkCertificateX500Name", "No ASN.1 structure is defined for parsing");
            return;
        }

        this.listOfRDN = new ArrayList<>();
        this.mapOfRDN = new HashMap<>();

        // A non-SEQUENCE input throws ClassCastException, which reaches callers of the
        // ASN1Encodable constructor.
        ASN1Sequence sequence = (ASN1Sequence) asn1;

        int i = 0;
        int size = sequence.size();
        while (i < size) {
            // Each RDN is a SET whose first element is the attribute type/value SEQUENCE
            ASN1Sequence rdnSequence = (ASN1Sequence) ((ASN1Set) sequence.getObjectAt(i)).getObjectAt(0);

            // Only the first attribute of a multi-valued RDN is read; any others in the same SET
            // are ignored.
            ASN1ObjectIdentifier objectIdentifier = (ASN1ObjectIdentifier) rdnSequence.getObjectAt(0);
            ASN1Encodable rdnValue = rdnSequence.getObjectAt(1);

            String rdnType = objectIdentifier.getId();

            // Stays null for string types other than Printable, UTF8 and IA5, such as BMPString;
            // the RDN is still recorded.
            String value = null;

            // Get value depending on rdnValue type
            if (rdnValue instanceof DERPrintableString) {
                value = ((DERPrintableString) rdnValue).getString();
            } else if (rdnValue instanceof DERUTF8String) {
                value = ((DERUTF8String) rdnValue).getString();
            } else if (rdnValue instanceof DERIA5String) {
                value = ((DERIA5String) rdnValue).getString();
            }

            // Unrecognised OIDs keep the dotted OID as both name and map key.
            String name = rdnType;

            // Single-value fields take the last occurrence; knowledgeInformation, businessCategory
            // and postalCode get a name but are reachable only through the list or map.
            switch (rdnType) {
                // CountryName
                case "2.5.4.6":
                    countryName = value;
                    name = "countryName";
                    break;
                // serialNumber
                case "2.5.4.5":
                    serialNumber = value;
                    name = "serialNumber";
                    break;
                // knowledgeInformation
                case "2.5.4.2":
                    name = "knowledgeInformation";
                    break;
                // CommonName
                case "2.5.4.3":
                    commonName = value;
                    name = "commonName";
                    break;
                // StateOrProvinceName
                case "2.5.4.8":
                    stateOrProvinceName = value;
                    name = "stateOrProvinceName";
                    break;
                // localityName
                case "2.5.4.7":
                    localityName = value;
                    name = "localityName";
                    break;
                // OrganizationName
                case "2.5.4.10":
                    organizationName = value;
                    name = "organizationName";
                    break;
                // OrganizationalUnitName
                case "2.5.4.11":
                    organizationalUnitName = value;
                    name = "organizationalUnitName";
                    break;
                // Business Category
                case "2.5.4.15":
                    name = "businessCategory";
                    break;
                // postalCode
                case "2.5.4.17":
                    name = "postalCode";
                    break;
            }

            ArkCertificateRDN rdn = new ArkCertificateRDN(name, rdnType, value);
            this.listOfRDN.add(rdn);
            this.mapOfRDN.put(name, rdn);
            i++;
        }

    }

    /**
     * Returns the asn1 object
     * @return
     */
    public ASN1Encodable getAsn1() {
        return asn1;
    }

    /**
     * Returns the commonName in the distinguished name
     * @return
     */
    public String getCommonName() {
        return commonName;
    }

    /**
     * Returns the countryName in the distinguished name
     * @return
     */
    public String getCountryName() {
        return countryName;
    }

    /**
     * Returns the data of the ASN.1
     * @return
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Returns the list of distinguished names
     * @return
     */
    public List getListOfRDN() {
        // Raw list of ArkCertificateRDN; null when parsing never ran or failed early.
        return listOfRDN;
    }

    /**
     * Returns the localityName in the distinguished name
     * @return
     */
    public String getLocalityName() {
        return localityName;
    }

    /**
     * Returns the map of RDNs
     * @return
     */
    public Map getMapOfRDN() {
        return mapOfRDN;
    }

    /**
     * Returns the organizationName in the distinguished name
     * @return
     */
    public String getOrganizationName() {
        return organizationName;
    }

    /**
     * Returns the organizationalUnitName in the distinguished name
     * @return
     */
    public String getOrganizationalUnitName() {
        return organizationalUnitName;
    }

    /**
     * Returns the serialNumber in the distinguished name
     * @return
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Returns the stateOrProvinceName in the distinguished name
     * @return
     */
    public String getStateOrProvinceName() {
        return stateOrProvinceName;
    }

    /**
     * Sets the ASN.1 structure
     * @param asn1Object
     */
    public void setAsn1(ASN1Object asn1Object) {
        this.asn1 = asn1Object;
    }

    /**
     * Sets the common name
     * @param commonName
     */
    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    /**
     * Sets the country name
     * @param countryName
     */
    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    /**
     * Sets the ASN.1 data
     * @param data
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Sets the list of RDNs
     * @param listOfRDN
     */
    public void setListOfRDN(List listOfRDN) {
        this.listOfRDN = listOfRDN;
    }

    /**
     * Sets the locality name
     * @param localityName
     */
    public void setLocalityName(String localityName) {
        this.localityName = localityName;
    }

    /**
     * Sets the map of RDNs
     * @param mapOfRDN
     */
    public void setMapOfRDN(Map mapOfRDN) {
        this.mapOfRDN = mapOfRDN;
    }

    /**
     * Sets the organizationName
     * @param organizationName
     */
    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    /**
     * Sets the organizationUnitName
     * @param organizationalUnitName
     */
    public void setOrganizationalUnitName(String organizationalUnitName) {
        this.organizationalUnitName = organizationalUnitName;
    }

    /**
     * Sets the serialNumber
     * @param serialNumber
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Sets the StateOrProvinceName
     * @param stateOrProvinceName
     */
    public void setStateOrProvinceName(String stateOrProvinceName) {
        this.stateOrProvinceName = stateOrProvinceName;
    }
}
