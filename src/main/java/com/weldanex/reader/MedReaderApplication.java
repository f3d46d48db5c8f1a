package com.weldanex.reader;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.scheduling.annotation.EnableScheduling;

/** 医学阅读管理系统启动类 */
@SpringBootApplication
@EnableDiscoveryClient
@EnableFeignClients(basePackages = "com.weldanex.api.client")
@MapperScan("com.weldanex.reader.mapper")
@EnableScheduling
public class MedReaderApplication {

  /**
   * Feign clients are scanned only in com.weldanex.api.client and MyBatis mappers only in
   * com.weldanex.reader.mapper; scheduling is needed for the temp-file cleanup job.
   */
  public static void main(String[] args) {
    SpringApplication.run(MedReaderApplication.class, args);
  }
}
