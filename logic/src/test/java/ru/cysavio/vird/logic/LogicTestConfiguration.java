package ru.cysavio.vird.logic;

import java.io.File;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Joins the services as their caller does: a scan of this package, scheduling on, temp.dir from
 * the system property.
 */
@Configuration
@ComponentScan("ru.cysavio.vird.logic")
@EnableScheduling
public class LogicTestConfiguration {

    public static AnnotationConfigApplicationContext open(File tempDir) {
        System.setProperty("temp.dir", tempDir.getPath());
        return new AnnotationConfigApplicationContext(LogicTestConfiguration.class);
    }
}
