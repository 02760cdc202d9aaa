/*
 * Stand-in for the Windows JVersion library: the natives of com.galvania.installer.Version, which
 * read a string of a file's version resource by parsing the file as a PE image (PE32 or PE32+).
 * Each gives "" when the file can't be read, isn't a PE image, has no version resource or lacks
 * the key.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define ALIGN(x) (((x) + 3) & ~(size_t)3)

/* Little-endian number of size bytes at offset off of the file, or 0 when it can't be read */
static unsigned long get(FILE *f, unsigned long off, int size) {
	unsigned char b[4] = {0};
	if (fseek(f, off, SEEK_SET) || fread(b, 1, size, f) != (size_t)size)
		return 0;
	return b[0] | b[1] << 8 | (unsigned long)b[2] << 16 | (unsigned long)b[3] << 24;
}

/* File offset of a relative virtual address, through the section table, or 0 */
static unsigned long map(FILE *f, unsigned long sec, unsigned long nsec, unsigned long rva) {
	unsigned long i, va, size, raw;
	for (i = 0; i < nsec; i++, sec += 40) {
		va = get(f, sec + 12, 4);
		size = get(f, sec + 8, 4);
		raw = get(f, sec + 16, 4);
		if (rva >= va && rva < va + (size > raw ? size : raw))
			return rva - va + get(f, sec + 20, 4);
	}
	return 0;
}

/* Offset from the resource root of what the entry with this id (the first entry when id is 0)
 * of the resource directory at dir points to, or 0 */
static unsigned long entry(FILE *f, unsigned long root, unsigned long dir, unsigned long id) {
	unsigned long i, e, count = get(f, root + dir + 12, 2) + get(f, root + dir + 14, 2);
	for (i = 0, e = root + dir + 16; i < count; i++, e += 8)
		if (!id || get(f, e, 4) == id)
			return get(f, e + 4, 4) & 0x7fffffff;
	return 0;
}

/* The VS_VERSIONINFO resource of the file, read into a new buffer of *n bytes, or NULL */
static unsigned char *version_info(FILE *f, size_t *n) {
	unsigned long pe = get(f, 0x3c, 4), opt = pe + 24, magic = get(f, opt, 2), nsec, sec, dd, root, d, off;
	unsigned char *b;
	if (get(f, 0, 2) != 0x5a4d || get(f, pe, 4) != 0x4550 || (magic != 0x10b && magic != 0x20b))
		return NULL;
	nsec = get(f, pe + 6, 2);
	sec = opt + get(f, pe + 20, 2);
	dd = opt + (magic == 0x20b ? 112 : 96);
	if (get(f, dd - 4, 4) < 3 || !(root = map(f, sec, nsec, get(f, dd + 16, 4))))
		return NULL;
	/* type 16 (RT_VERSION), then its first name and first language */
	if (!(d = entry(f, root, 0, 16)) || !(d = entry(f, root, d, 0)) || !(d = entry(f, root, d, 0)))
		return NULL;
	off = map(f, sec, nsec, get(f, root + d, 4));
	*n = get(f, root + d + 4, 4);
	if (!off || *n < 6 || !(b = malloc(*n)))
		return NULL;
	if (fseek(f, off, SEEK_SET) || fread(b, 1, *n, f) != *n) {
		free(b);
		return NULL;
	}
	return b;
}

static unsigned u16(const unsigned char *b, size_t p) {
	return b[p] | b[p + 1] << 8;
}

/* End of the block at p, within the n bytes of the resource */
static size_t block_end(const unsigned char *b, size_t n, size_t p) {
	return p + u16(b, p) < n ? p + u16(b, p) : n;
}

/* Offset of the value of the block at p, which follows the block's key */
static size_t value(const unsigned char *b, size_t end, size_t p) {
	for (p += 6; p + 1 < end && u16(b, p); p += 2)
		;
	return ALIGN(p + 2);
}

/* Offset of the first child of the block at p whose key is key (any key when NULL), or 0 */
static size_t child(const unsigned char *b, size_t n, size_t p, const char *key) {
	size_t end, q, i;
	if (p + 6 > n)
		return 0;
	end = block_end(b, n, p);
	/* wValueLength counts characters in a text value (wType 1), bytes otherwise */
	q = ALIGN(value(b, end, p) + u16(b, p + 2) * (u16(b, p + 4) == 1 ? 2 : 1));
	for (; q + 6 <= end && u16(b, q) >= 6; q = ALIGN(q + u16(b, q))) {
		for (i = 0; key && q + 7 + 2 * i < end && key[i] && u16(b, q + 6 + 2 * i) == (unsigned char)key[i]; i++)
			;
		if (!key || (!key[i] && q + 7 + 2 * i < end && !u16(b, q + 6 + 2 * i)))
			return q;
	}
	return 0;
}

static jstring lookup(JNIEnv *env, jstring file, const char *key) {
	const char *path = (*env)->GetStringUTFChars(env, file, NULL);
	FILE *f = path ? fopen(path, "rb") : NULL;
	unsigned char *b = NULL;
	size_t n = 0, s, v, start, end, len = 0;
	jchar *text;
	jstring result;
	if (path)
		(*env)->ReleaseStringUTFChars(env, file, path);
	if (f) {
		b = version_info(f, &n);
		fclose(f);
	}
	/* VS_VERSIONINFO, its StringFileInfo, that block's first string table, then the key */
	if (!b || !(s = child(b, n, 0, "StringFileInfo")) || !(s = child(b, n, s, NULL)) || !(v = child(b, n, s, key))) {
		free(b);
		return (*env)->NewStringUTF(env, "");
	}
	end = block_end(b, n, v);
	start = value(b, end, v);
	text = malloc(sizeof(jchar) * (u16(b, v + 2) + 1));
	for (; text && len < u16(b, v + 2) && start + 2 * len + 1 < end && u16(b, start + 2 * len); len++)
		text[len] = u16(b, start + 2 * len);
	result = text ? (*env)->NewString(env, text, len) : (*env)->NewStringUTF(env, "");
	free(text);
	free(b);
	return result;
}

#define FIELD(method, key) \
	JNIEXPORT jstring JNICALL Java_com_galvania_installer_Version_##method(JNIEnv *env, jclass cls, jstring file) { \
		return lookup(env, file, key); \
	}

FIELD(getCompanyName, "CompanyName")
FIELD(getProductName, "ProductName")
FIELD(getInternalName, "InternalName")
FIELD(getOriginalFileName, "OriginalFilename")
FIELD(getVersion, "FileVersion")
