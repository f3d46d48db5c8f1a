package com.weldanex.reader;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.weldanex.api.client.OperationLogFeignClient;
import com.weldanex.api.client.PermFeignClient;
import com.weldanex.reader.util.AESUtil;
import com.weldanex.reader.util.XMLResult;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Starts the whole service on a random port against the local Redis; the two platform services
 * are Mockito mocks of their Feign clients.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"storage.local-path=target/test-storage", "reader.aes-key=" + ReaderAppTestBase.KEY})
public abstract class ReaderAppTestBase {

    /** The key the /fs handlers decrypt requests and encrypt parts with, set as reader.aes-key. */
    protected static final String KEY = "READER_TEST_KEY1";

    /** The key FileAccessController encrypts its error texts with. */
    protected static final String ERROR_KEY = "1234567887654321";

    protected static final String DEMO = "sc-reader_demo.ofd";

    @MockitoBean
    protected PermFeignClient permFeignClient;

    @MockitoBean
    protected OperationLogFeignClient operationLogFeignClient;

    @Autowired
    protected TestRestTemplate rest;

    protected static String enc(String text) throws Exception {
        return AESUtil.aesEncrypt(text, KEY);
    }

    /** POSTs a form of name/value pairs. */
    protected ResponseEntity<String> post(String path, String... pairs) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            form.add(pairs[i], pairs[i + 1]);
        }
        return postBody(path, form, MediaType.APPLICATION_FORM_URLENCODED);
    }

    protected ResponseEntity<String> postBody(String path, Object body, MediaType type) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(type);
        return rest.postForEntity(path, new HttpEntity<>(body, headers), String.class);
    }

    protected static XMLResult xml(ResponseEntity<String> response) throws Exception {
        return new XmlMapper().readValue(response.getBody(), XMLResult.class);
    }

    /** The plain text of a reader answer: parts under KEY, error texts under ERROR_KEY. */
    protected static String plain(ResponseEntity<String> response) throws Exception {
        String key = response.getStatusCode() == HttpStatus.OK ? KEY : ERROR_KEY;
        return AESUtil.aesDecrypt(xml(response).getText(), key);
    }

    /** Opens a file and returns the encrypted uid, as the browser holds it. */
    protected String open(String fileName) throws Exception {
        return xml(post("/fs/open", "f", enc(fileName))).getText();
    }

    /** The data of a Result answer. */
    protected static Map<?, ?> data(Map<?, ?> result) {
        return (Map<?, ?>) result.get("data");
    }

    /** Creates a ticket through the internal API and returns its id. */
    protected String createTicket(Map<String, ?> request) {
        return data(rest.postForObject("/internal/reader/ticket", request, Map.class)).get("ticketId").toString();
    }

    protected String read(String uid, String part, String cookie) throws Exception {
        return plain(cookie == null
                ? post("/fs/read", "u", uid, "f", enc(part))
                : post("/fs/read", "u", uid, "f", enc(part), "c", cookie));
    }
}
