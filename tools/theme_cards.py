# Makes the placeholder theme cards under src/main/assets/themes: for each card a plain painter
# document (theme_NN.dp3: the picture, then one text layer, or a speech bubble for 50-54) and a preview
# (theme_NN@2x.png, one solid colour). Run from the project folder: python3 tools/theme_cards.py
import colorsys, os, plistlib, struct, zlib

def png(path, w, h, rgba):
    raw = b''.join(b'\x00' + bytes(rgba) * w for _ in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

def card(number, text, layer_type):
    layer = {'layer-type': layer_type, 'layer-id': 'theme-%d' % number, 'opacity': 1.0, 'hidden': False,
             'center': [0.5, 0.5], 'width': 0.8, 'height': 0.3, 'scale': 1.0, 'angle': 0.0,
             'fontsize': 0.08, 'text': text, 'fontname': 'Open Sans', 'text-alignment': 1, 'text-style': 0,
             'text-color': {'red': 1.0, 'green': 1.0, 'blue': 1.0, 'alpha': 1.0}}
    picture = {'layer-type': 1, 'layer-id': 'picture', 'image': 'FRAME'}
    return {'title': 'Theme card', 'version': 3.0, 'data': {'layer': [picture, layer]}}

themes = [i for i in range(1, 28) if i not in (4, 6, 8, 10, 12, 18, 20)] + list(range(100, 107))
titles = [4, 6, 8, 10, 12, 18, 20] + list(range(30, 37))
bubbles = list(range(50, 55))
os.makedirs('src/main/assets/themes', exist_ok=True)
for group, (words, layer_type) in ((themes, ('Title', 2)), (titles, ('The End', 2)), (bubbles, ('Hello!', 3))):
    for k, n in enumerate(group):
        name = 'src/main/assets/themes/theme_%02d' % n
        with open(name + '.dp3', 'wb') as f:
            plistlib.dump(card(n, words, layer_type), f)
        r, g, b = colorsys.hsv_to_rgb(k / len(group), 0.6, 0.8)
        png(name + '@2x.png', 54, 30, [int(r * 255), int(g * 255), int(b * 255), 255])
