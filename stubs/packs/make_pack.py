# Writes msnxtrapack.eep, the MSN network's extra emoticon pack the stand-in server serves, in the
# form RecordCache reads: an int count, then per entry the name (UTF), the text it is typed as (UTF)
# and the offset (int) of its image entry, which is a UTF descriptor, an int length and the PNG.
# The images are blank placeholders.  Run: python3 stubs/packs/make_pack.py
import os, struct, zlib

EMOTICONS = [("emo_beer", "(B)"), ("emo_cake", "(^)"), ("emo_coffee", "(C)"), ("emo_gift", "(G)"),
             ("emo_phone", "(T)"), ("emo_rainbow", "(R)"), ("emo_star", "(*)"), ("emo_sun", "(#)")]


def utf(text):
    data = text.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def blank_png(size=16):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + b"\0\0\0\0" * size for _ in range(size))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def pack(entries):
    index_size = 4 + sum(len(utf(name)) + len(utf(text)) + 4 for name, text in entries)
    index, images = struct.pack(">i", len(entries)), b""
    for name, text in entries:
        image = blank_png()
        index += utf(name) + utf(text) + struct.pack(">i", index_size + len(images))
        images += utf("png") + struct.pack(">i", len(image)) + image
    return index + images


if __name__ == "__main__":
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "msnxtrapack.eep"), "wb") as out:
        out.write(pack(EMOTICONS))
