/*
 * Declares no methods, so implementing it imposes no contract.
 */
package com.weldanex.reader.service;

public interface IReaderService {
}
