/*
 * Five outcome codes, visible only inside this package.
 */
package net.dorroria.ccps.script;

enum ResponseCodeType {
	MissingParameterValue,
	NotFound,
	TransactionFailed,
	Success,
	RequestFailed
}
