/*
 * Serves the reader's demo page and its bundled JavaScript, plus a plain-text fallback page. The
 * script endpoint copies a classpath resource into the response.
 */
package com.weldanex.reader.controller;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.tomcat.util.http.fileupload.IOUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller("yhIndexController")
public class IndexController {

    @GetMapping("/home/pc")
    public String homePc() {
        return "demo.html";
    }

    @GetMapping("/home/screader.js")
    public void jsRequest(HttpServletResponse response) {
        // If the resource is absent the stream is null, and the copy throws. The catch block then
        // sets status 500.
        try (InputStream inputStream = this.getClass().getResourceAsStream("/static/sc-reader/SCOFDReader.umd.min.js")) {
            response.setContentType("application/javascript");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole script is buffered in memory before any bytes are written to the response.
            IOUtils.copy(inputStream, out);
            response.getOutputStream().write(out.toByteArray());
            response.getOutputStream().flush();
            response.getOutputStream().close();
        } catch (Exception e) {
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    @GetMapping("/noAccess")
    @ResponseBody
    public String noAccess() {
        // This body is sent with the default 200 status, not 404.
        return "404 not found!";
    }

}
