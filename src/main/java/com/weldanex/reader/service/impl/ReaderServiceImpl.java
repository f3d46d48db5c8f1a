/*
 * Registers ReaderServiceImpl as a Spring service bean; its body declares no members.
 */
package com.weldanex.reader.service.impl;

import com.weldanex.reader.service.IReaderService;

import org.springframework.stereotype.Service;

@Service
public class ReaderServiceImpl implements IReaderService {
}
