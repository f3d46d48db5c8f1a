/*
 * Serves the embedded reader's static assets under /home and makes WebAssembly files carry the
 * application/wasm type. Resource handlers map request paths to classpath:static/sc-reader.
 * Content negotiation takes the type from the path extension. The servlet container's MIME table
 * gains a wasm entry. An interceptor is attached only to /home/screader.js.
 */
package com.weldanex.reader.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.web.server.MimeMappings;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration("staticConfig")
public class StaticConfig implements WebMvcConfigurer, WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> {
    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        registry.addResourceHandler("/home/*.wasm").addResourceLocations("classpath:static/sc-reader/");
        registry.addResourceHandler("/home/fonts/**").addResourceLocations("classpath:static/sc-reader/fonts/");
        registry.addResourceHandler("/home/img/**").addResourceLocations("classpath:static/sc-reader/img/");
        registry.addResourceHandler("/home/pc/**").addResourceLocations("classpath:static/sc-reader/");
        WebMvcConfigurer.super.addResourceHandlers(registry);
    }

    @Override
    public void configureContentNegotiation(ContentNegotiationConfigurer configurer) {
        MediaType mediaType = new MediaType("application", "wasm");
        // The Accept header is ignored, so the type comes from the path extension or from the
        // mediaType query parameter. For example, mediaType=wasm or a .wasm extension resolves to
        // application/wasm.
        configurer.favorPathExtension(true)
                .ignoreAcceptHeader(true)
                .parameterName("mediaType")
                .mediaType("wasm", mediaType);
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        List<String> patterns = new ArrayList<>();
        // The interceptor runs for this one script path only.
        patterns.add("/home/screader.js");
        registry.addInterceptor(new StaticResourceInterceptor()).addPathPatterns(patterns);
        WebMvcConfigurer.super.addInterceptors(registry);
    }

    @Override
    public void customize(ConfigurableServletWebServerFactory factory) {
        // The default MIME mappings are copied first so the existing types are kept, and wasm is
        // added on top of them.
        MimeMappings mappings = new MimeMappings(MimeMappings.DEFAULT);
        mappings.add("wasm", "application/wasm");
        factory.setMimeMappings(mappings);
    }
}
