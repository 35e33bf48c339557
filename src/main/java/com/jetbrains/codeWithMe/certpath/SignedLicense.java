package com.jetbrains.codeWithMe.certpath;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import com.jetbrains.codeWithMe.model.ReflectionHelper;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"unchecked", "rawtypes"})
public class SignedLicense {

    private static final String EMPTY = "";

    // Salt per first character of an encoded string, indexed by that character's low byte
    private static final int[] SALTS = {
            101, 68, 175, 144, 242, 38, 252, 211, 97, 58,
            254, 24, 185, 192, 128, 247, 237, 75, 166, 215,
            249, 250, 221, 236, 23, 52, 190, 210, 131, 108,
            177, 158, 218, 153, 129, 15, 224, 74, 12, 228,
            197, 155, 33, 198, 98, 246, 47, 100, 154, 9,
            62, 28, 160, 205, 199, 119, 200, 35, 118, 212,
            41, 188, 225, 4, 46, 43, 27, 150, 157, 223,
            116, 230, 110, 152, 167, 186, 89, 109, 114, 251,
            84, 145, 54, 107, 184, 191, 117, 189, 126, 25,
            168, 172, 214, 171, 3, 69, 44, 181, 71, 132,
            120, 180, 125, 95, 248, 56, 202, 55, 63, 183,
            241, 121, 227, 220, 124, 45, 156, 216, 137, 22,
            42, 245, 170, 92, 82, 86, 130, 163, 2, 161,
            239, 48, 222, 1, 123, 204, 169, 16, 140, 14,
            66, 122, 91, 11, 207, 111, 103, 80, 113, 231,
            196, 81, 90, 206, 102, 17, 26, 209, 88, 134,
            8, 151, 73, 217, 104, 141, 255, 32, 179, 159,
            253, 87, 61, 135, 93, 94, 164, 67, 19, 195,
            146, 142, 147, 51, 232, 193, 240, 53, 64, 139,
            7, 60, 105, 31, 112, 76, 203, 99, 219, 78,
            238, 50, 133, 6, 136, 79, 106, 201, 10, 165,
            29, 138, 127, 36, 235, 226, 83, 30, 229, 59,
            72, 115, 49, 208, 243, 143, 65, 149, 70, 96,
            182, 77, 244, 5, 40, 173, 0, 213, 187, 57,
            194, 85, 37, 178, 176, 20, 162, 21, 148, 39,
            174, 13, 18, 234, 233, 34
    };

    private static final CertificatePathBuilder primaryCodec;
    private static final CertificatePathBuilder fallbackCodec;

    // Well-known claims
    private static final Function<Map<String, JsonElement>, String> userId;
    private static final Function<Map<String, JsonElement>, String> licenseId;
    private static final Function<Map<String, JsonElement>, String> productCode;
    private static final Function<Map<String, JsonElement>, String> email;
    private static final Function<Map<String, JsonElement>, String> name;
    private static final Function<Map<String, JsonElement>, Boolean> trial;
    private static final Function<Map<String, JsonElement>, String> displayName;
    private static final Function<Map<String, JsonElement>, String> plan;
    private static final Function<Map<String, JsonElement>, Integer> version;
    private static final Function<Map<String, JsonElement>, Boolean> perpetual;
    private static final Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> products;
    private static final Function<Map<String, JsonElement>, String> source;

    // Date claims
    private static final Function<Map<String, JsonElement>, LocalDate> startDate;
    private static final Function<Map<String, JsonElement>, LocalDate> endDate;

    private static final Function<Map<String, JsonElement>, Boolean> autoRenew;

    // Nested paths
    private static final Function<Map<String, JsonElement>, Map<String, JsonElement>> innerObject;

    private static final Function<Map<String, JsonElement>, String> edition;
    private static final Function<Map<String, JsonElement>, String> licenseType;
    private static final Function<Map<String, JsonElement>, String> hardwareId;

    private final String token;
    private final Map<String, JsonElement> claims;

    // Encoded string table and the cache of decoded entries
    private static final String[] STRING_TABLE;
    private static final String[] DECODED_STRINGS;

    static {
        long seed = 35720300642246L;
        String[] table = new String[24];
        int count = 0;
        String blob = "";
        int blobLength = ""
                .length();
        int chunkLength = '\u0015';
        int position = -1;
        // Each chunk after the first is prefixed by its length
        while (true) {
            position++;
            table[count++] = unscramble(blob.substring(position, position + chunkLength), 93);
            if ((position += chunkLength) >= blobLength) {
                break;
            }
            chunkLength = blob.charAt(position);
        }
        blob = "";
        blobLength = ""
                .length();
        chunkLength = '\u000b';
        position = -1;
        while (true) {
            position++;
            table[count++] = unscramble(blob.substring(position, position + chunkLength), 56);
            if ((position += chunkLength) >= blobLength) {
                break;
            }
            chunkLength = blob.charAt(position);
        }
        STRING_TABLE = table;
        DECODED_STRINGS = new String[24];

        primaryCodec = (CertificatePathBuilder) invokeHidden(-4857431293243192275L, seed, null, ReflectionHelper.noArguments());
        fallbackCodec = (CertificatePathBuilder) invokeHidden(-4857372430676111893L, seed, null, ReflectionHelper.noArguments());

        userId = stringClaim(decodeString(-942393300 - -(char) -26243, 942393300 - (char) -30816, (int) seed));
        licenseId = stringClaim(decodeString(-942393300 - -(char) -26244, -942393300 - -24547, (int) seed));
        productCode = stringClaim(decodeString(-942393300 - -(char) -26245, -942393300 - -21709, (int) seed));
        email = stringClaim(decodeString(-942393300 - -(char) -26246, 942393300 - 20002, (int) seed));
        name = stringClaim(decodeString(-942393300 - -(char) -26247, -942393300 - -(char) -27934, (int) seed));
        trial = booleanClaim(decodeString(-942393300 - -(char) -26248, 942393300 - (char) -31234, (int) seed));
        displayName = stringClaim(decodeString(-942393300 - -(char) -26249, -942393300 - -(char) -26255, (int) seed));
        plan = stringClaim(decodeString(-942393300 - -(char) -26250, -942393300 - -23486, (int) seed));
        version = intClaim(decodeString(-942393300 - -(char) -26251, -942393300 - -28050, (int) seed));
        perpetual = booleanClaim(decodeString(-942393300 - -(char) -26252, 942393300 - (char) -14796, (int) seed));
        products = objectListClaim(decodeString(-942393300 - -(char) -26221, -942393300 - -(char) -20008, (int) seed));
        source = stringClaim(decodeString(-942393300 - -(char) -26222, 942393300 - (char) -27156, (int) seed));
        startDate = dateClaim(decodeString(-942393300 - -(char) -26223, -942393300 - -(char) -16931, (int) seed));
        endDate = dateClaim(decodeString(-942393300 - -(char) -26224, 942393300 - 28383, (int) seed));
        autoRenew = booleanClaim(decodeString(-942393300 - -(char) -26225, 942393300 - 29013, (int) seed));
        innerObject =
                claimExtractor(decodeString(-942393300 - -(char) -26226, 942393300 - (char) -29318, (int) seed),
                        e -> (e instanceof JsonObject)
                                ? (JsonObject) e
                                : Collections.emptyMap());
        edition = stringClaim(decodeString(-942393300 - -(char) -26241, -942393300 - -31421, (int) seed));
        licenseType = stringClaim(decodeString(-942393300 - -(char) -26227, -942393300 - -(char) -21514, (int) seed));
        hardwareId = stringClaim(decodeString(-942393300 - -(char) -26228, -942393300 - -28752, (int) seed));
    }

    // Constructors

    public SignedLicense(String token) throws Exception {
        this(token, false);
    }

    public SignedLicense(String signedData, boolean requireKeyCad) throws Exception {
        long seed = 70674605069916L;
        this.token = signedData;

        String[] parts = signedData.split(EMPTY);
        if (4 != parts.length) {
            throw new CertPathBuildException(decodeString(918145350 + (char) -4369, -918145350 + -(char) -537, (int) seed));
        }

        JsonElement parsed = Json.Default.parseToJsonElement(
                verifySignedPart(parts[1], parts[2], parts[3], requireKeyCad)
        );
        if (!(parsed instanceof JsonObject)) {
            throw new CertPathBuildException(decodeString(918145350 + (char) -4370, 918276420 - (char) -194, (int) seed));
        }
        this.claims = (JsonObject) parsed;

        final String expectedJwtSignature = parts[0];
        final String header = (String) invokeHidden(-3092467972598774834L, seed, this, ReflectionHelper.noArguments());
        if (!expectedJwtSignature.equals(header)) {
            throw new CertPathBuildException(decodeString(918145350 + (char) -4367, -918145350 + -(char) -2154, (int) seed));
        }
    }

    /**
     * Factory method to avoid throwing exceptions
     */
    public static SignedLicense parseIfAllowed(String data, Iterable<String> allowedUserIds) {
        long seed = 52273885863554L;
        try {
            if (data != null) {
                HashSet<?> allowedIds = (HashSet<?>) invokeHidden(-2464787063176609667L, seed, null,
                        ReflectionHelper.arguments(allowedUserIds, new HashSet<>()));
                if (!allowedIds.isEmpty()) {
                    SignedLicense license = new SignedLicense(data);
                    Iterable<String> collection = license.getProducts();
                    for (String id : collection) {
                        if (allowedIds.contains(id)) {
                            return license;
                        }
                    }
                }
            }
        } catch (Exception exception) {
            return null;
        }
        return null;
    }

    // Basic getters

    public String getToken() {
        return token;
    }

    @Nullable
    public String getUserId() {
        long seed = 133472947086518L;
        return (String) ((Function) readHidden(2881252200095644937L, seed, null)).apply(this.claims);
    }

    @Nullable
    public String getProductCode() {
        long seed = 2612199219220L;
        return (String) ((Function) readHidden(-2063050705980559784L, seed, null)).apply(this.claims);
    }

    @Nullable
    public String getEmail() {
        long seed = 118972143134028L;
        return (String) ((Function) readHidden(7351723703543346486L, seed, null)).apply(this.claims);
    }

    @Nullable
    public String getOrganization() {
        long seed = 1715424179270L;
        return (String) ((Function) readHidden(-5256505605728639220L, seed, null)).apply(this.claims);
    }

    @Nullable
    public String getName() {
        long seed = 81586627846948L;
        return (String) ((Function) readHidden(-6886271755466408161L, seed, null)).apply(this.claims);
    }

    public boolean isTrial() {
        long seed = 24620664062663L;
        return Boolean.TRUE.equals(((Function) readHidden(-9111723421751482772L, seed, null)).apply(this.claims));
    }

    public boolean isPerpetual() {
        long seed = 23127417402678L;
        return Boolean.TRUE.equals(((Function) readHidden(-5296828261181520982L, seed, null)).apply(this.claims));
    }

    @Nullable
    public String getPlan() {
        long seed = 14251098920019L;
        return (String) ((Function) readHidden(6277776546139455371L, seed, null)).apply(this.claims);
    }

    @Nullable
    public String getSource() {
        long seed = 28474632323118L;
        return (String) ((Function) readHidden(4855577898788444834L, seed, null)).apply(this.claims);
    }

    public int getVersion() {
        long seed = 89961098576040L;
        Integer version_ = (Integer) ((Function) readHidden(280612395240541711L, seed, null)).apply(this.claims);
        return version_ == null ? 0 : version_;
    }

    @NotNull
    public Iterable<String> getProducts() {
        long seed = 109916831847285L;
        final Iterable<?> service = (Iterable<?>) ((Function) readHidden(-8054213819080641031L, seed, null)).apply(this.claims);
        Object codes = invokeHidden(-8054661817861047898L, seed, null,
                ReflectionHelper.arguments(service, readHidden(-8054600444452445087L, seed, null)));
        return (Iterable<String>) invokeHidden(-8054433743470735362L, seed, null,
                ReflectionHelper.arguments(codes, (Predicate<String>) Objects::nonNull));
    }

    @Nullable
    public LocalDate getDateClaim(String claim) {
        long seed = 37740160434330L;
        Function extractor = (Function) readHidden(4888623169425695560L, seed, null);
        Map<String, JsonElement> product = findProduct(claim);
        return (LocalDate) extractor.apply(product);
    }

    @Nullable
    public LocalDate getDateClaimAlt(String claim) {
        long seed = 11868525285088L;
        Function extractor = (Function) readHidden(-3625888164630258312L, seed, null);
        Map<String, JsonElement> product = findProduct(claim);
        return (LocalDate) extractor.apply(product);
    }

    public boolean hasClaim(String claim) {
        long seed = 9462467995639L;
        Boolean expected = Boolean.TRUE;
        Function extractor = (Function) readHidden(2646307972518304404L, seed, null);
        Map<String, JsonElement> product = findProduct(claim);
        return expected.equals(extractor.apply(product));
    }

    public boolean isExpired(String claim) {
        long seed = 13521676238790L;
        final Map<String, JsonElement> elem = findProduct(claim);
        if (elem.isEmpty()) {
            return true;
        }

        final LocalDate date = (LocalDate) ((Function) readHidden(8973500786019740766L, seed, null)).apply(elem);
        if (date == null) {
            return false;
        }
        LocalDate today = LocalDate.now();

        if (date.isBefore(today)) {
            final int billingPeriod = getVersion();
            return date.plusDays(1 + billingPeriod).isBefore(today);
        }
        return false;
    }

    public int getIntClaim(String billing) {
        long seed = 11964424841280L;
        try {
            final String bp = getClaimFrom(billing, decodeString(-1354084170 - -13684, 1354084170 - 22489, (int) seed));
            if (bp == null) {
                return -1;
            }
            return Integer.parseInt(bp);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    @Nullable
    public Boolean getBooleanClaim(String name) {
        long seed = 133686996051262L;
        final Map<String, JsonElement> product = findProduct(name);
        final Map<String, JsonElement> section =
                (Map<String, JsonElement>) ((Function) readHidden(2770088970422969881L, seed, null)).apply(product);
        String value = (String) ((Function) readHidden(2770049108065645673L, seed, null)).apply(section);
        if (value == null) {
            return null;
        }
        return Boolean.parseBoolean(value);
    }

    @Nullable
    public String getNestedString(String claimName) {
        long seed = 129062845684450L;
        final Map<String, JsonElement> product = findProduct(claimName);
        final Map<String, JsonElement> section =
                (Map<String, JsonElement>) ((Function) readHidden(1850233747424860613L, seed, null)).apply(product);
        return (String) ((Function) readHidden(1850357733543117966L, seed, null)).apply(section);
    }

    @Nullable
    public String getClaimFrom(String claim, String productCode) {
        long seed = 70983835661369L;
        Function dataExtractor;
        if (decodeString(911198640 - 28508, 911198640 - (char) -28518, (int) seed).equals(productCode)) {
            dataExtractor = (Function) readHidden(3996583269497956492L, seed, null);
        } else {
            dataExtractor = (Function) invokeHidden(3992853329348381135L, seed, null, ReflectionHelper.arguments(productCode));
        }
        Function licenseExtractor = (Function) readHidden(3996500624130701086L, seed, null);
        Map<String, JsonElement> product = findProduct(claim);
        return (String) dataExtractor.apply((Map) licenseExtractor.apply(product));
    }

    @NotNull
    private Map<String, JsonElement> findProduct(final String code) {
        long seed = 91673120545545L;
        final Iterator<?> prods =
                ((Iterable<?>) ((Function) readHidden(1748979592172502405L, seed, null)).apply(this.claims)).iterator();
        while (prods.hasNext()) {
            Map<String, JsonElement> product = (Map<String, JsonElement>) prods.next();
            if (code.equals(((Function) readHidden(1748662238044744733L, seed, null)).apply(product))) {
                return product;
            }
        }
        return Collections.emptyMap();
    }

    /**
     * @throws CertPathBuildException
     */
    private static String verifySignedPart(String payloadB64Url, String signatureB64Url, String keyCertChainB64Url, boolean requireKeyCad) throws Exception {
        long seed = 71881780459898L;
        final SignatureVerifier v = new SignatureVerifier();
        final CertificatePathBuilder codec = requireKeyCad
                ? (CertificatePathBuilder) readHidden(8808224122384143390L, seed, null)
                : (CertificatePathBuilder) readHidden(8808456423948214851L, seed, null);

        final byte[] certChainRaw = (byte[]) invokeHidden(8808368090081608429L, seed, null,
                ReflectionHelper.arguments(keyCertChainB64Url));
        final CertificateChain chainFromLicense = (CertificateChain) invokeHidden(8921040380768555967L, seed, codec,
                ReflectionHelper.arguments(certChainRaw, Collections.emptySet(), false));
        final Object certificate = invokeHidden(8920954477198004877L, seed, chainFromLicense, ReflectionHelper.noArguments());
        final Object publicKey = invokeHidden(8899834585549410589L, seed, certificate, ReflectionHelper.noArguments());
        invokeHidden(8805228483036317991L, seed, v, ReflectionHelper.arguments(publicKey));

        final byte[] tokenPayloadRaw = (byte[]) invokeHidden(8808368090081608429L, seed, null,
                ReflectionHelper.arguments(payloadB64Url));
        invokeHidden(8805152593745704039L, seed, v, ReflectionHelper.arguments(tokenPayloadRaw, 0, tokenPayloadRaw.length));

        final byte[] signatureRaw = (byte[]) invokeHidden(8808368090081608429L, seed, null,
                ReflectionHelper.arguments(signatureB64Url));
        if ((Boolean) invokeHidden(8805351119458406723L, seed, v, ReflectionHelper.arguments(signatureRaw))) {
            return new String(tokenPayloadRaw, StandardCharsets.UTF_8);
        }
        throw new CertPathBuildException(decodeString(1207810050 - (char) -24340, -1207810050 - -32338, (int) seed));
    }

    // Helpers to create claim extractors

    private static Function<Map<String, JsonElement>, Integer> intClaim(String name) {
        return claimExtractor(name, e -> {
            if (!(e instanceof JsonPrimitive)) {
                return null;
            }
            JsonPrimitive p = (JsonPrimitive) e;
            if (p.isString()) {
                return null;
            }
            try {
                return Integer.parseInt(p.getContent());
            } catch (NumberFormatException ex) {
                return null;
            }
        });
    }

    private static Function<Map<String, JsonElement>, String> stringClaim(String name) {
        return claimExtractor(name, e -> {
            if (!(e instanceof JsonPrimitive)) {
                return null;
            }
            JsonPrimitive p = (JsonPrimitive) e;
            if (!p.isString()) {
                return null;
            }
            return p.getContent();
        });
    }

    private static Function<Map<String, JsonElement>, Boolean> booleanClaim(String name) {
        return claimExtractor(name, e -> {
            if (!(e instanceof JsonPrimitive)) {
                return null;
            }
            JsonPrimitive p = (JsonPrimitive) e;
            if (p.isString()) {
                return null;
            }
            return Boolean.parseBoolean(p.getContent());
        });
    }

    private static Function<Map<String, JsonElement>, LocalDate> dateClaim(String claim) {
        return claimExtractor(claim, element -> {
            if (!(element instanceof JsonPrimitive)) {
                return null;
            }
            JsonPrimitive p = (JsonPrimitive) element;
            if (!p.isString()) {
                return null;
            }
            return parseDate(p.getContent());
        });
    }

    @Nullable
    public static LocalDate parseDate(@NotNull String date) {
        try {
            return LocalDate.parse(date);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static Function<Map<String, JsonElement>, Iterable<Map<String, JsonElement>>> objectListClaim(String name) {
        return claimExtractor(name, e -> {
            long seed = 118716699401271L;
            final JsonArray array;
            if (!(e instanceof JsonArray)) {
                return Collections.emptyList();
            }
            array = (JsonArray) e;
            Object objects = invokeHidden(6879846292059109092L, seed, null,
                    ReflectionHelper.arguments(array, (Function<JsonElement, JsonObject>) p -> {
                        if (p instanceof JsonObject) {
                            return (JsonObject) p;
                        }
                        return null;
                    }));
            return (Iterable<Map<String, JsonElement>>) invokeHidden(6880074369637548220L, seed, null,
                    ReflectionHelper.arguments(objects, (Predicate<Map>) Objects::nonNull));
        });
    }

    // Helper methods for parsing claims

    private static <T> Function<Map<String, JsonElement>, T> claimExtractor(final String name, final Function<JsonElement, T> mapper) {
        return map -> mapper.apply(map.get(name));
    }

    // Calls a method that is looked up at run time by key and seed
    private static Object invokeHidden(long key, long seed, Object target, Object[] arguments) {
        try {
            Method method = ReflectionHelper.method(key, seed);
            try {
                return method.invoke(target, arguments);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Reads a field that is looked up at run time by key and seed
    private static Object readHidden(long key, long seed, Object owner) {
        try {
            return ReflectionHelper.field(key, seed).get(owner);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static String unscramble(String chunk, int key) {
        int[] masks = {27, 5, 24, 76, 70, 6, 41};
        char[] chars = chunk.toCharArray();
        int index = 0;
        do {
            chars[index] = (char) (chars[index] ^ (key ^ masks[index % 7]));
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    private static String decodeString(int selector, int key, int seed) {
        int index = (selector ^ seed ^ 0x6e69) & 0xffff;
        if (DECODED_STRINGS[index] == null) {
            char[] chars = STRING_TABLE[index].toCharArray();
            int salt = SALTS[chars[0] & 0xff];
            int mixed = key ^ seed;
            int evenKey = (mixed & 0xff) - salt;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((mixed & 0xffff) >>> 8) - salt;
            if (oddKey < 0) {
                oddKey += 256;
            }
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }
            DECODED_STRINGS[index] = new String(chars).intern();
        }
        return DECODED_STRINGS[index];
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
